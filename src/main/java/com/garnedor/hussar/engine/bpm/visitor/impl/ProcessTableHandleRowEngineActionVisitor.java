/*
 * Serves the ENGINE.FlowTableHandle action, which saves a form and then either starts a new
 * process instance or advances an existing task. visit invokes the metadata engine bean named by
 * bpmService with formData and passes the returned data, as a String, to completeTaskOrStart as
 * the business key. That method builds a participant map and a variable map from params. When no
 * taskId is given, it starts the process by processDefinitionKey and takes the first task of the
 * new instance. It then completes the task through BpmChangeDsServiceImpl. Any RESULT_CODE_FALSE
 * result makes visit log and throw EngineException inside its @DSTransactional boundary; otherwise
 * the form response is returned.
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
 * 启动流程/向下执行
 *
 */
@Component("ENGINE.FlowTableHandle")
public class ProcessTableHandleRowEngineActionVisitor implements BpmActionVisitor {
    private static final Logger logger = LoggerFactory.getLogger(ProcessTableHandleRowEngineActionVisitor.class);

    @Autowired
    private BpmChangeDsServiceImpl changeDsService;

    /**
     * Returns a code/message map. It holds RESULT_CODE_FALSE with the service message when
     * starting or completing fails, and RESULT_CODE_SUCCESS with an empty message when completion
     * succeeds. Service exceptions become EngineException.
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> completeTaskOrStart(Map<String, Object> params, String businessKey) throws EngineException {
        Map<String, String> returnMap = new HashMap<>();
        String taskId = params.get("taskId") == null ? "" : params.get("taskId").toString();
        String comment = params.get("comment") == null ? "" : params.get("comment").toString();

        Map<String, String> taskParticipant = new HashMap<>();
        Map<String, Object> variableParam = new HashMap<>();
        // Without flowSelect, the chosen participant is filed under a fixed key from
        // WorkFlowActionName. With flowSelect, the participant is keyed by the selected flow and
        // the selection is also stored as a process variable. For example, flowSelect f1 and
        // participantSelect u1 give the participant map {f1=u1}.
        if (params.get("flowSelect") == null) {
            taskParticipant.put(WorkFlowActionName.short_(""), (String) params.get("participantSelect"));
        } else {
            taskParticipant.put((String) params.get("flowSelect"), (String) params.get("participantSelect"));
            variableParam.put(BpmActionVisitorBeanUtil.case_(""), params.get("flowSelect"));
        }
        // When this optional entry is present, its value is copied into the variable map under
        // keys supplied by BpmActionVisitorBeanUtil.
        if (params.get(WorkFlowActionName.short_("")) != null) {
            variableParam.put(BpmActionVisitorBeanUtil.case_(""), params.get(WorkFlowActionName.short_("")));
            variableParam.put(BpmActionVisitorBeanUtil.case_(""), params.get(WorkFlowActionName.short_("")));
        }
        String key = params.get("processDefinitionKey") == null ? "" : params.get("processDefinitionKey").toString();
        String userId = GetSystemVariablesUtil.currentUserId();
        BpmResponseResult result;
        // An absent or empty taskId selects the start branch. The process is started by key with
        // the business key from visit, and a failed start returns before any completion is tried.
        if ("".equals(taskId)) {
            try {
                String dbName = GetSystemVariablesUtil.getDBName();
                result = changeDsService.startProcessInstanceByKey(key, businessKey, userId, dbName);
            } catch (Exception e) {
                logger.error(e.getMessage());
                throw new EngineException(e.getMessage(), e);
            }
            if (!WorkFlowActionName.RESULT_CODE_SUCCESS.equals(result.getCode())) {
                returnMap.put("code", WorkFlowActionName.RESULT_CODE_FALSE);
                returnMap.put("message", result.getMsg());
                return returnMap;
            }
            // The task to complete is the taskId field of the first JSON object in the start
            // result, so the start call must return at least one entry. For example, a result of
            // [{taskId: t7}] makes the code below complete t7 with the collected participants and
            // variables.
            taskId = (String) result.getResult().getJSONObject(0).get("taskId");
        }
        // The same participant and variable maps are used whether the task id came from params or
        // from a freshly started instance.
        try {
            String dbName = GetSystemVariablesUtil.getDBName();
            result = changeDsService.completeTask(taskId, comment, taskParticipant, variableParam, userId, dbName);
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new EngineException(e.getMessage(), e);
        }
        if (WorkFlowActionName.RESULT_CODE_SUCCESS.equals(result.getCode())) {
            returnMap.put("code", WorkFlowActionName.RESULT_CODE_SUCCESS);
            returnMap.put("message", "");
            return returnMap;
        }
        returnMap.put("code", WorkFlowActionName.RESULT_CODE_FALSE);
        returnMap.put("message", result.getMsg());
        return returnMap;
    }

    @SuppressWarnings("unchecked")
    @Override
    @DSTransactional
    public InvokeResponse visit(EngineBpmService bpmService, Map<String, Object> params) throws EngineException {
        InvokeResponse response = ((MetadataInvokeService) EngineSpringUtil.getBean(bpmService.getEngineName())).invokeMethod((Map<String, Object>) params.get("formData"), bpmService.getEngineServerId());
        // The metadata engine's response data is cast to String and used as the business key, so
        // that data must be a String or null.
        params = (Map<String, Object>) (Map) completeTaskOrStart(params, (String) response.getData());
        if (WorkFlowActionName.RESULT_CODE_FALSE.equals(params.get("code"))) {
            logger.error((String) params.get("message"));
            throw new EngineException((String) params.get("message"));
        }
        return response;
    }


}
