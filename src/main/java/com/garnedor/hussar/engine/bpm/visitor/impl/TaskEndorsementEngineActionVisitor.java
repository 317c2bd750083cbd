/*
 * Runs the ENGINE.TaskEndorsement action, which adds assignees to an existing task. addAssignee
 * reads the task id and a string of user ids from the input. It sends them, with the current
 * database name, to changeDsService.taskAddAssignee and reduces the response to a code and
 * message. visit throws EngineException with that message on failure; otherwise it returns a
 * successful InvokeResponse without data. Unlike the start, query and entrust actions, no current
 * user id is passed to the service.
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
import com.garnedor.hussar.workflow.engine.response.BpmResponseResult;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("ENGINE.TaskEndorsement")
public class TaskEndorsementEngineActionVisitor implements BpmActionVisitor {

    /**
     * 声明切换数据源方法
     */
    @Autowired
    private BpmChangeDsServiceImpl changeDsService;

    /**
     * 流程加签
     *
     * @param input 流程传的参数
     * @return 返回加签成功标识
     * @throws EngineException 抛出异常信息
     */
    private Map<String, String> addAssignee(Map<String, Object> input) throws EngineException {
        // Holds only code and message; no data is returned for this action.
        Map<String, String> result = new HashMap<>();
        // 任务Id
        String taskId = input.get("taskId") == null ? "" : input.get("taskId").toString();
        // The user ids arrive as a single string and are passed to the service unchanged, without
        // being split or validated here.
        String addUserIds = input.get(BpmActionVisitorBeanUtil.assert_("")) == null ? ""
                : input.get(WorkFlowActionName.synchronized_("")).toString();

        BpmResponseResult bpmResponseResult;
        // Exceptions from reading the database name or calling the service are logged and rethrown
        // as EngineException, keeping the cause.
        try {
            String dbName = GetSystemVariablesUtil.getDBName();
            bpmResponseResult = changeDsService.taskAddAssignee(taskId, addUserIds, dbName);
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new EngineException(e.getMessage(), e);
        }
        // Any code other than success, including null, is treated as failure and carries the
        // service message.
        if (WorkFlowActionName.RESULT_CODE_SUCCESS.equals(bpmResponseResult.getCode())) {
            result.put("code", WorkFlowActionName.RESULT_CODE_SUCCESS);
            result.put("message", "");
        } else {
            result.put("code", WorkFlowActionName.RESULT_CODE_FALSE);
            result.put("message", bpmResponseResult.getMsg());
        }
        return result;
    }

    /**
     * The logger is static, so declaring it after addAssignee does not matter; it is initialised
     * when the class loads, before any call.
     */
    private static final Logger logger = LoggerFactory.getLogger(TaskEndorsementEngineActionVisitor.class);

    /**
     * 调用流程加签接口
     *
     * @param bpmService 流程基本信息
     * @param input 流程传的参数
     * @return 调用流程加签接口是否成功标识
     * @throws EngineException 抛出异常信息
     */
    @Override
    public InvokeResponse visit(EngineBpmService bpmService, Map<String, Object> input) throws EngineException {
        InvokeResponse invokeResponse = new InvokeResponse();
        Map<String, String> result = addAssignee(input);
        // addAssignee sets only the success or the false code, so reaching the else branch means
        // the service succeeded.
        if (WorkFlowActionName.RESULT_CODE_FALSE.equals(result.get("code"))) {
            logger.error(result.get("message"));
            throw new EngineException(result.get("message"));
        } else {
            invokeResponse.setSuccess(true);
            return invokeResponse;
        }
    }
}
