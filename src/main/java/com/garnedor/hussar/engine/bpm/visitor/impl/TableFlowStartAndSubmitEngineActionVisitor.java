/*
 * Runs the ENGINE.TableFlowStartAndSubmit action, which starts a process instance and completes
 * its first task in one step. startAndSubmit calls changeDsService.startProcessInstanceByKey with
 * the process key, a business key from the input and the current user. It takes the task id from
 * the first element of the returned result and then calls completeTask for that task as the same
 * user. The completion runs only after the start reports success, and each outcome is reduced to a
 * code and message map. visit turns that map into an EngineException, or into a successful
 * InvokeResponse that carries no data.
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

@Component("ENGINE.TableFlowStartAndSubmit")
public class TableFlowStartAndSubmitEngineActionVisitor implements BpmActionVisitor {

    /**
     * 日志管理
     */
    private static final Logger logger = LoggerFactory.getLogger(TableFlowStartAndSubmitEngineActionVisitor.class);

    /**
     * 数据库切换服务注入
     */
    @Autowired
    private BpmChangeDsServiceImpl changeDsService;

    /**
     * 调用一键发起并提交方法
     *
     * @param bpmService 流程基本信息
     * @param input 流程传的参数
     * @return 调用一键发起并提交方法是否成功标识
     * @throws EngineException 抛出异常信息
     */
    @Override
    public InvokeResponse visit(EngineBpmService bpmService, Map<String, Object> input) throws EngineException {
        InvokeResponse invokeResponse = new InvokeResponse();
        // Only the code and message come back from startAndSubmit; the started instance's data is
        // not returned to the caller.
        Map<String, String> result = startAndSubmit(input);
        if (WorkFlowActionName.RESULT_CODE_FALSE.equals(result.get("code"))) {
            logger.error(result.get("message"));
            throw new EngineException(result.get("message"));
        }
        invokeResponse.setSuccess(true);
        return invokeResponse;
    }

    /**
     * 一键发起并提交方法
     *
     * @param input 流程传的参数
     * @return 调用一键发起并提交方法是否提交成功标识
     * @throws EngineException 抛出异常信息
     */
    private Map<String, String> startAndSubmit(Map<String, Object> input) throws EngineException {
        Map<String, String> result = new HashMap<>();
        //流程xml对应Id
        String processDefinitionKey = input.get("processDefinitionKey") == null ? "" : input.get("processDefinitionKey").toString();
        // The business key defaults to an empty string when absent from the input.
        String businessKey = input.get(WorkFlowActionName.synchronized_("")) == null ? ""
                : input.get(WorkFlowActionName.synchronized_("")).toString();
        //当前登录人id
        String userId = GetSystemVariablesUtil.currentUserId();

        BpmResponseResult bpmResponseResult;
        try {
            String dbName = GetSystemVariablesUtil.getDBName();
            bpmResponseResult = changeDsService.startProcessInstanceByKey(processDefinitionKey, businessKey, userId, dbName);
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new EngineException(e.getMessage(), e);
        }

        // If the start fails, completion is skipped and the start call's message is reported.
        if (WorkFlowActionName.RESULT_CODE_SUCCESS.equals(bpmResponseResult.getCode())) {
            // 任务Id
            String taskId = (String) bpmResponseResult.getResult().getJSONObject(0).get("taskId");

            try {
                String dbName = GetSystemVariablesUtil.getDBName();
                // The three nulls mean no extra completion arguments are passed. If this call
                // fails, the process has already been started and only the completion's message is
                // returned.
                bpmResponseResult = changeDsService.completeTask(taskId, null, null, null, userId, dbName);
            } catch (Exception e) {
                logger.error(e.getMessage());
                throw new EngineException(e.getMessage(), e);
            }

            if (WorkFlowActionName.RESULT_CODE_SUCCESS.equals(bpmResponseResult.getCode())) {
                result.put("code", WorkFlowActionName.RESULT_CODE_SUCCESS);
                result.put("message", "");
            } else {
                result.put("code", WorkFlowActionName.RESULT_CODE_FALSE);
                result.put("message", bpmResponseResult.getMsg());
            }
        } else {
            // This branch is reached when the start call itself did not report success.
            result.put("code", WorkFlowActionName.RESULT_CODE_FALSE);
            result.put("message", bpmResponseResult.getMsg());
        }
        return result;
    }
}
