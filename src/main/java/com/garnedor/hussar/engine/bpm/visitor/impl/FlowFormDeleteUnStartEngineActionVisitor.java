/*
 * Deletes a form record for the FlowFormDeleteUnStart action, after first asking the workflow
 * service to validate the ids by business key. visit builds a map holding only "ids", calls
 * validateDeleteByBusinessKey and branches on the first element of its result. For "1" it runs the
 * metadata engine method and then deletes the process instances. For "0" it runs only the engine
 * method, and every other value ends in EngineException. invokeEngine and deleteByIds are the two
 * helpers those branches combine.
 */
package com.garnedor.hussar.engine.bpm.visitor.impl;

import com.baomidou.dynamic.datasource.annotation.DSTransactional;
import com.garnedor.hussar.engine.bpm.constant.WorkFlowActionName;
import com.garnedor.hussar.engine.bpm.model.EngineBpmService;
import com.garnedor.hussar.engine.bpm.service.impl.BpmChangeDsServiceImpl;
import com.garnedor.hussar.engine.bpm.util.GetSystemVariablesUtil;
import com.garnedor.hussar.engine.bpm.visitor.BpmActionVisitor;
import com.garnedor.hussar.engine.metadata.exception.EngineException;
import com.garnedor.hussar.engine.metadata.model.InvokeResponse;
import com.garnedor.hussar.engine.metadata.service.MetadataInvokeService;
import com.garnedor.hussar.engine.metadata.util.EngineSpringUtil;
import com.garnedor.hussar.workflow.engine.response.BpmResponseResult;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * <p>
 * 流程表单删除
 * </p>
 *
 */
@Component("ENGINE.FlowFormDeleteUnStart")
public class FlowFormDeleteUnStartEngineActionVisitor implements BpmActionVisitor {

    @Autowired
    private BpmChangeDsServiceImpl changeDsService;

    private static final Logger logger = LoggerFactory.getLogger(FlowFormDeleteUnStartEngineActionVisitor.class);

    /**
     * Sends the "ids" string to deleteProcessInstanceByBusinessKey with the current database name.
     * The reply is reduced to a code/message map: success leaves the message empty, and anything
     * else becomes FALSE with the workflow's message.
     */
    private Map<String, String> deleteByIds(Map<String, Object> formData) throws EngineException {
        Map<String, String> map = new HashMap<>();
        String ids = (String) formData.get("ids");
        BpmResponseResult responseResult;
        try {
            responseResult =  changeDsService.deleteProcessInstanceByBusinessKey(ids, GetSystemVariablesUtil.getDBName());
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new EngineException(e.getMessage(), e);
        }

        if (WorkFlowActionName.RESULT_CODE_SUCCESS.equals(responseResult.getCode())) {
            map.put("code", WorkFlowActionName.RESULT_CODE_SUCCESS);
            map.put("message", "");
        } else {
            map.put("code", WorkFlowActionName.RESULT_CODE_FALSE);
            map.put("message", responseResult.getMsg());
        }
        return map;
    }

    /**
     * Looks up the engine bean named in the service record and runs its method with the given map
     * and the record's engine server id.
     */
    private InvokeResponse invokeEngine(EngineBpmService engineBpmService, Map<String, Object> formData) throws EngineException {
        MetadataInvokeService metadataInvokeService = (MetadataInvokeService) EngineSpringUtil.getBean(engineBpmService.getEngineName());
        return metadataInvokeService.invokeMethod(formData,engineBpmService.getEngineServerId());
    }

    @Override
    @DSTransactional
    public InvokeResponse visit(EngineBpmService engineBpmService, Map<String, Object> formData) throws EngineException {

        // Starts empty and is replaced only on the "1" and "0" branches; every other path throws.
        InvokeResponse invokeResponse = new InvokeResponse();
        Map<String, String> map ;
        String ids = formData.get(WorkFlowActionName.short_("")) == null ? "" : formData.get(WorkFlowActionName.short_("")).toString();
        // From here on the engine and the workflow see only the "ids" key, never the caller's
        // other entries.
        formData = new HashMap<String, Object>();
        formData.put("ids",ids);

        BpmResponseResult responseResult;
        try {
            responseResult =  changeDsService.validateDeleteByBusinessKey(ids,GetSystemVariablesUtil.getDBName());
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new EngineException(e.getMessage(), e);
        }

        // A non-success validation code skips the branching entirely and throws with a fixed
        // message.
        if (WorkFlowActionName.RESULT_CODE_SUCCESS.equals(responseResult.getCode())) {
            // A null first element becomes an empty string, so the comparisons below never see
            // null.
            String code = responseResult.getResult().get(0) == null ? "" : responseResult.getResult().get(0).toString();
            // For "1" the engine method runs first and the workflow deletion second, with the same
            // ids map. A failed deletion throws with the workflow's message.
            if ("1".equals(code)) {
                invokeResponse = invokeEngine(engineBpmService,formData);
                map = this.deleteByIds(formData);
                if(WorkFlowActionName.RESULT_CODE_FALSE.equals(map.get("code"))){
                    logger.error(map.get("message"));
                    throw new EngineException(map.get("message"));
                }
            } else if ("0".equals(code)) {
                invokeResponse = invokeEngine(engineBpmService,formData);
            } else if (code.equals(WorkFlowActionName.short_(""))) {
                logger.error(responseResult.getMsg());
                throw new EngineException(responseResult.getMsg());
            } else {
                logger.error(WorkFlowActionName.short_(""));
                throw new EngineException(WorkFlowActionName.short_(""));
            }
        }else {
            logger.error(WorkFlowActionName.short_(""));
            throw new EngineException(WorkFlowActionName.short_(""));
        }
        return invokeResponse;
    }
}
