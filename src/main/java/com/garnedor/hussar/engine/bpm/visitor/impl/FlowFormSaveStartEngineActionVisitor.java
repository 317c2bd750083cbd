/*
 * Saves a form and starts its workflow for the FlowFormSaveStart action. visit runs the metadata
 * engine method on the nested "formData" map and uses the string form of the response's data as
 * the business key. startProcess checks that key with the workflow service and, when the check
 * succeeds, starts a process instance of the form's processDefinitionKey for the current user. A
 * FALSE code from startProcess makes visit throw EngineException; otherwise the engine's response
 * is returned unchanged.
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
 * 流程表单保存启动
 * </p>
 *
 */
@Component("ENGINE.FlowFormSaveStart")
public class FlowFormSaveStartEngineActionVisitor implements BpmActionVisitor {

    private static final Logger logger = LoggerFactory.getLogger(FlowFormSaveStartEngineActionVisitor.class);

    /**
     * Workflow service used for both the business-key check and the process start, each with the
     * current database name.
     */
    @Autowired
    private BpmChangeDsServiceImpl changeDsService;

    /**
     * Returns a map with "code" and "message", plus "data" holding the business key only after a
     * successful start. processDefinitionKey falls back to an empty string when absent.
     */
    private Map<String, Object> startProcess(Map<String, Object> formData, String businessKey) throws EngineException {
        Map<String, Object> map = new HashMap<>();
        String processDefinitionKey = formData.get("processDefinitionKey") == null ? "" : formData.get("processDefinitionKey").toString();
        BpmResponseResult responseResult;
        try {
            responseResult = changeDsService.checkProcessInstByBusinessKey(businessKey,GetSystemVariablesUtil.getDBName());
        } catch (Exception e) {
            // Exceptions from the check are logged and rethrown as EngineException with the cause
            // kept.
            logger.error(e.getMessage());
            throw new EngineException(e.getMessage(), e);
        }

        // Only a successful check leads to starting a process.
        if (WorkFlowActionName.RESULT_CODE_SUCCESS.equals(responseResult.getCode())) {

            String userId = GetSystemVariablesUtil.currentUserId();
            BpmResponseResult startResponseResult;
            try {
                startResponseResult = changeDsService.startProcessInstanceByKey(processDefinitionKey,businessKey,userId,GetSystemVariablesUtil.getDBName());
            } catch (Exception e) {
                logger.error(e.getMessage());
                throw new EngineException(e.getMessage(), e);
            }

            // On a successful start the start call's own message is kept, and the business key is
            // echoed back as "data".
            if (WorkFlowActionName.RESULT_CODE_SUCCESS.equals(startResponseResult.getCode())) {
                map.put("code", WorkFlowActionName.RESULT_CODE_SUCCESS);
                map.put("message", startResponseResult.getMsg());
                map.put("data", businessKey);
            } else {
                // A failed start is reported as FALSE with the workflow's message, which makes
                // visit throw.
                map.put("code", WorkFlowActionName.RESULT_CODE_FALSE);
                map.put("message", startResponseResult.getMsg());
            }

        } else {
            // When the check does not succeed, no process is started, yet the result is still
            // success with an empty message, so visit returns normally.
            map.put("code", WorkFlowActionName.RESULT_CODE_SUCCESS);
            map.put("message", "");
        }


        return map;
    }

    @Override
    @DSTransactional
    public InvokeResponse visit(EngineBpmService engineBpmService, Map<String, Object> formData) throws EngineException {
        MetadataInvokeService metadataInvokeService = (MetadataInvokeService) EngineSpringUtil.getBean(engineBpmService.getEngineName());
        InvokeResponse invokeResponse = metadataInvokeService.invokeMethod((Map<String, Object>) formData.get("formData"), engineBpmService.getEngineServerId());

        // The parameter is reused to hold startProcess's result map, so after this line it no
        // longer holds the incoming form data. A null data value becomes an empty business key.
        formData = this.startProcess(formData, invokeResponse.getData() == null ? "" : invokeResponse.getData().toString());
        if (WorkFlowActionName.RESULT_CODE_FALSE.equals(formData.get("code"))) {
            logger.error((String) formData.get("message"));
            throw new EngineException((String) formData.get("message"));
        }

        return invokeResponse;
    }
}
