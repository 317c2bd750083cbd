/*
 * Serves the ENGINE.InitialNodeReject action: it saves the submitted form through the metadata
 * engine named by bpmService and then rejects the current task back to the process's initial node.
 * visit runs the form invocation first and initialNodeReject second, inside one @DSTransactional
 * method. A RESULT_CODE_FALSE result from the reject makes visit log and throw EngineException;
 * otherwise the form invocation's response is returned.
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
 * 驳回至初始节点
 */
@Component("ENGINE.InitialNodeReject")
public class InitialNodeRejectEngineActionVisitor implements BpmActionVisitor {
    @SuppressWarnings("unchecked")
    @Override
    @DSTransactional
    public InvokeResponse visit(EngineBpmService bpmService, Map<String, Object> params) throws EngineException {
        // The formData entry must be a Map, and the engine server id from bpmService is passed
        // along with it to the metadata engine.
        InvokeResponse response = ((MetadataInvokeService) EngineSpringUtil.getBean(bpmService.getEngineName())).invokeMethod((Map<String, Object>) params.get("formData"), bpmService.getEngineServerId());
        params = (Map<String, Object>) (Map) initialNodeReject(params);
        if (WorkFlowActionName.RESULT_CODE_FALSE.equals(params.get("code"))) {
            logger.error((String) params.get("message"));
            throw new EngineException((String) params.get("message"));
        }
        return response;
    }

    /**
     * Reads only taskId and comment, each defaulting to an empty string, and converts the service
     * outcome into a code/message map. A thrown service exception becomes EngineException with the
     * cause kept.
     */
    private Map<String, String> initialNodeReject(Map<String, Object> params) throws EngineException {
        Map<String, String> returnMap = new HashMap<>();
        String taskId = params.get("taskId") == null ? "" : params.get("taskId").toString();
        String comment = params.get("comment") == null ? "" : params.get("comment").toString();
        String userId = GetSystemVariablesUtil.currentUserId();
        BpmResponseResult result = null;
        try {
            String dbName = GetSystemVariablesUtil.getDBName();
            // Uses the same service call as free rejection but passes no target node and the fixed
            // strategy initial, so the target is picked by strategy rather than by a node key.
            // result is still null here and is replaced by the service's return value.
            result = changeDsService.rejectToFirstTask(taskId, comment, null, "initial", userId, result, dbName);
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new EngineException(e.getMessage(), e);
        }
        // A success code produces an empty message. Any other code, including null, is reported as
        // RESULT_CODE_FALSE with the service message.
        if (WorkFlowActionName.RESULT_CODE_SUCCESS.equals(result.getCode())) {
            returnMap.put("code", WorkFlowActionName.RESULT_CODE_SUCCESS);
            returnMap.put("message", "");
            return returnMap;
        }
        returnMap.put("code", WorkFlowActionName.RESULT_CODE_FALSE);
        returnMap.put("message", result.getMsg());
        return returnMap;
    }
    private static final Logger logger = LoggerFactory.getLogger(InitialNodeRejectEngineActionVisitor.class);
    @Autowired
    private BpmChangeDsServiceImpl changeDsService;
}
