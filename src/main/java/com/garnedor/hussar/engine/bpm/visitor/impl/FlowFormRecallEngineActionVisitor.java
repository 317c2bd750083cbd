/*
 * Recalls a submitted task for the FlowFormRecall action. visit first runs the metadata engine
 * method on the nested "formData" map. recallTask then queries the task's withdraw state and, when
 * the first element of that result is true, revokes the task. The revoke passes the comment, a
 * boolean flag from the form, the current user and the database name. Each outcome becomes a
 * code/message map, and a FALSE code makes visit throw EngineException; otherwise the engine's
 * response is returned.
 */
package com.garnedor.hussar.engine.bpm.visitor.impl;

import com.baomidou.dynamic.datasource.annotation.DSTransactional;
import com.garnedor.hussar.engine.bpm.constant.WorkFlowActionName;
import com.garnedor.hussar.engine.bpm.model.EngineBpmService;
import com.garnedor.hussar.engine.bpm.service.impl.BpmChangeDsServiceImpl;
import com.garnedor.hussar.engine.bpm.util.BpmActionVisitorBeanUtil;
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
 * 流程表单撤回
 * </p>
 *
 */
@Component("ENGINE.FlowFormRecall")
public class FlowFormRecallEngineActionVisitor implements BpmActionVisitor {

    /**
     * Workflow service for both the withdraw-state query and the revoke; each call gets the
     * current database name.
     */
    @Autowired
    private BpmChangeDsServiceImpl changeDsService;

    @Override
    @DSTransactional
    public InvokeResponse visit(EngineBpmService engineBpmService, Map<String, Object> formData) throws EngineException {
        MetadataInvokeService metadataInvokeService = (MetadataInvokeService) EngineSpringUtil.getBean(engineBpmService.getEngineName());
        // Only the nested "formData" map goes to the engine; taskId, comment and the flag stay in
        // the outer map for recallTask.
        InvokeResponse invokeResponse = metadataInvokeService.invokeMethod((Map<String, Object>) formData.get("formData"), engineBpmService.getEngineServerId());
        // The engine response's data, as a string with null mapped to empty, is passed in as
        // businessKey.
        Map<String, String> result = this.recallTask(formData, (invokeResponse.getData() == null ? "" : invokeResponse.getData().toString()));
        if (WorkFlowActionName.RESULT_CODE_FALSE.equals(result.get("code"))) {
            logger.error(result.get("message"));
            throw new EngineException(result.get("message"));
        }
        return invokeResponse;
    }

    private Map<String, String> recallTask(Map<String, Object> formData, String businessKey) throws EngineException {
        Map<String, String> map = new HashMap<>();
        String taskId = formData.get("taskId") == null ? "" : formData.get("taskId").toString();
        String comment = formData.get("comment") == null ? "" : formData.get("comment").toString();
        // The flag is unboxed from a Boolean entry in the outer map and forwarded unchanged to
        // revokeTask.
        boolean isCallback = (Boolean) formData.get(BpmActionVisitorBeanUtil.transform(""));
        String userId = GetSystemVariablesUtil.currentUserId();
        BpmResponseResult withdrawState;
        try {
            // Exceptions from the state query are logged and rethrown as EngineException, keeping
            // the cause.
            withdrawState = changeDsService.withdrawState(taskId, GetSystemVariablesUtil.getDBName());
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new EngineException(e.getMessage(), e);
        }

        // There are three outcomes. A FALSE state code forwards the workflow's message. A true
        // first result goes on to revokeTask. Anything else yields FALSE with a fixed message.
        if (WorkFlowActionName.RESULT_CODE_FALSE.equals(withdrawState.getCode())) {
            map.put("code", WorkFlowActionName.RESULT_CODE_FALSE);
            map.put("message", withdrawState.getMsg());
        } else if ((Boolean) withdrawState.getResult().get(0)) {
            BpmResponseResult responseResult;
            try {
                // The revoke runs only after the state check. The same taskId, the current user
                // and the database name are passed along with the comment and flag.
                responseResult = changeDsService.revokeTask(taskId, comment, isCallback, userId, GetSystemVariablesUtil.getDBName());
            } catch (Exception e) {
                logger.error(e.getMessage());
                throw new EngineException(e.getMessage(), e);
            }

            // Revoke success gives an empty message; any other code becomes FALSE with the
            // workflow's message.
            if (WorkFlowActionName.RESULT_CODE_SUCCESS.equals(responseResult.getCode())) {
                map.put("code", WorkFlowActionName.RESULT_CODE_SUCCESS);
                map.put("message", "");
            } else {
                map.put("code", WorkFlowActionName.RESULT_CODE_FALSE);
                map.put("message", responseResult.getMsg());
            }
        } else {
            map.put("code", WorkFlowActionName.RESULT_CODE_FALSE);
            map.put("message", BpmActionVisitorBeanUtil.transform(""));
        }
        return map;
    }

    /**
     * Logger shared by visit and recallTask for every failure path before it throws.
     */
    private static final Logger logger = LoggerFactory.getLogger(FlowFormRecallEngineActionVisitor.class);
}
