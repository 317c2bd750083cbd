/*
 * Ends a running process for the EndProcess action. visit passes taskId and comment from the form
 * to the workflow service's endProcess, together with the current user and database name. It then
 * either returns a fresh InvokeResponse marked successful or throws EngineException with the
 * workflow's message. No metadata engine method is called here, and the EngineBpmService argument
 * is not read.
 */
package com.garnedor.hussar.engine.bpm.visitor.impl;

import com.garnedor.hussar.engine.bpm.constant.WorkFlowActionName;
import com.garnedor.hussar.engine.bpm.model.EngineBpmService;
import com.garnedor.hussar.engine.bpm.service.impl.BpmChangeDsServiceImpl;
import com.garnedor.hussar.engine.bpm.util.GetSystemVariablesUtil;
import com.garnedor.hussar.engine.bpm.visitor.BpmActionVisitor;
import com.garnedor.hussar.engine.metadata.exception.EngineException;
import com.garnedor.hussar.engine.metadata.model.InvokeResponse;
import com.garnedor.hussar.workflow.engine.response.BpmResponseResult;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("ENGINE.EndProcess")
public class EndProcessEngineActionVisitor implements BpmActionVisitor {

    /**
     * Null taskId or comment entries become empty strings. The result map holds "code" and
     * "message", and the message is empty on success.
     */
    private Map<String, String> endProcess(Map<String, Object> formData) throws EngineException {
        Map<String, String> map = new HashMap<>();
        String taskId = formData.get("taskId") == null ? "" : formData.get("taskId").toString();
        String comment = formData.get("comment") == null ? "" : formData.get("comment").toString();
        String userId = GetSystemVariablesUtil.currentUserId();
        BpmResponseResult responseResult;
        try {
            responseResult = changeDsService.endProcess(taskId, comment, userId, GetSystemVariablesUtil.getDBName());
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new EngineException(e.getMessage(), e);
        }

        // A null or unrecognised response code falls into the FALSE branch, because the comparison
        // is made on the constant.
        if (WorkFlowActionName.RESULT_CODE_SUCCESS.equals(responseResult.getCode())) {
            map.put("code", WorkFlowActionName.RESULT_CODE_SUCCESS);
            map.put("message", "");
        } else {
            map.put("code", WorkFlowActionName.RESULT_CODE_FALSE);
            map.put("message", responseResult.getMsg());
        }
        return map;
    }

    @Override
    public InvokeResponse visit(EngineBpmService engineBpmService, Map<String, Object> formData) throws EngineException {
        // The response carries no data; its success flag is set only after the workflow reports
        // success.
        InvokeResponse invokeResponse = new InvokeResponse();
        Map<String, String> result = this.endProcess(formData);
        if (WorkFlowActionName.RESULT_CODE_FALSE.equals(result.get("code"))) {
            logger.error(result.get("message"));
            throw new EngineException(result.get("message"));
        } else {
            invokeResponse.setSuccess(true);
            return invokeResponse;
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(EndProcessEngineActionVisitor.class);
    /**
     * Workflow service used by endProcess, always with the current database name.
     */
    @Autowired
    private BpmChangeDsServiceImpl changeDsService;

}
