/*
 * Serves the ENGINE.FlowTableUpdate action, which asks BpmChangeDsServiceImpl whether a business
 * record may be edited. visit passes params to checkEditAuthority. That method calls
 * validateEditAuthority with a business id and the current database name and converts the
 * ApiResponse into a map with code, message and data entries. A RESULT_CODE_FALSE code makes visit
 * log the message and throw EngineException; otherwise the data entry becomes the response data.
 */
package com.garnedor.hussar.engine.bpm.visitor.impl;

import com.garnedor.hussar.engine.bpm.constant.WorkFlowActionName;
import com.garnedor.hussar.engine.bpm.model.EngineBpmService;
import com.garnedor.hussar.engine.bpm.service.impl.BpmChangeDsServiceImpl;
import com.garnedor.hussar.engine.bpm.util.BpmActionVisitorBeanUtil;
import com.garnedor.hussar.engine.bpm.util.GetSystemVariablesUtil;
import com.garnedor.hussar.engine.bpm.visitor.BpmActionVisitor;
import com.garnedor.hussar.engine.metadata.exception.EngineException;
import com.garnedor.hussar.engine.metadata.model.InvokeResponse;
import com.garnedor.hussar.platform.core.base.apiresult.ApiResponse;
import com.garnedor.hussar.platform.core.base.apiresult.ResultCode;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("ENGINE.FlowTableUpdate")
public class FlowTableUpdateEngineActionVisitor implements BpmActionVisitor {

    @Autowired
    private BpmChangeDsServiceImpl changeDsService;
    private static final Logger logger = LoggerFactory.getLogger(FlowTableUpdateEngineActionVisitor.class);

    /**
     * Any exception from the service is logged and rethrown as EngineException with its cause
     * kept. A non-success response code yields RESULT_CODE_FALSE with a message taken from
     * WorkFlowActionName instead of the service's own message, and no data entry.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> checkEditAuthority(Map<String, Object> params) throws EngineException {
        Map<String, Object> returnMap = new HashMap<>();
        // The business id falls back to an empty string when the checked entry is null, and that
        // empty id is still sent to the service.
        String businessId = params.get(WorkFlowActionName.short_("")) == null ? "" : params.get(BpmActionVisitorBeanUtil.case_("")).toString();
        ApiResponse apiResponse = null;
        try {
            String dbName = GetSystemVariablesUtil.getDBName();
            apiResponse = changeDsService.validateEditAuthority(businessId, dbName);
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new EngineException(e.getMessage(), e);
        }
        if (ResultCode.SUCCESS.getCode() == apiResponse.getCode()) {
            returnMap.put("code", WorkFlowActionName.RESULT_CODE_SUCCESS);
            returnMap.put("message", apiResponse.getMsg());
            returnMap.put("data", apiResponse.getData());
            return returnMap;
        }
        returnMap.put("code", WorkFlowActionName.RESULT_CODE_FALSE);
        returnMap.put("message", WorkFlowActionName.short_(""));
        return returnMap;
    }

    @SuppressWarnings("unchecked")
    @Override
    public InvokeResponse visit(EngineBpmService bpmService, Map<String, Object> params) throws EngineException {
        InvokeResponse response = new InvokeResponse();
        params = checkEditAuthority(params);
        // Failure is signalled only by RESULT_CODE_FALSE in the code entry. On success the
        // service's data is returned unchanged as the response data.
        if (WorkFlowActionName.RESULT_CODE_FALSE.equals(params.get("code"))) {
            logger.error((String) params.get("message"));
            throw new EngineException((String) params.get("message"));
        }
        response.setSuccess(true);
        response.setData(params.get("data"));
        return response;
    }
}
