/*
 * Runs the ENGINE.TaskEntrust action, which hands a task to another user. entrust reads the task
 * id and a target id from the input and the current user id from the system variables. It sends
 * them, with the current database name, to changeDsService.entrustTask and reduces the response to
 * a code and message map. visit throws EngineException with that message on failure; otherwise it
 * returns a successful InvokeResponse without data.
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

@Component("ENGINE.TaskEntrust")
public class TaskEntrustEngineActionVisitor implements BpmActionVisitor {

    /**
     * 声明切换数据源方法
     */
    @Autowired
    private BpmChangeDsServiceImpl changeDsService;

    /**
     * 日志管理
     */
    private static final Logger logger = LoggerFactory.getLogger(TaskEntrustEngineActionVisitor.class);

    /**
     * 调用流程委托接口
     *
     * @param bpmService 流程基本信息
     * @param input  流程传的参数
     * @return 调用流程委托接口是否成功标识
     * @throws EngineException 抛出异常信息
     */
    @Override
    public InvokeResponse visit(EngineBpmService bpmService, Map<String, Object> input) throws EngineException {
        InvokeResponse invokeResponse = new InvokeResponse();
        Map<String, String> result = entrust(input);
        // A failure code from entrust is both logged and thrown, so the caller gets the service
        // message in the exception.
        if (WorkFlowActionName.RESULT_CODE_FALSE.equals(result.get("code"))) {
            logger.error(result.get("message"));
            throw new EngineException(result.get("message"));
        } else {
            invokeResponse.setSuccess(true);
            return invokeResponse;
        }
    }

    /**
     * 流程委托方法
     *
     * @param input 流程传的参数
     * @return 返回委托成功标识
     * @throws EngineException 抛出异常信息
     */
    private Map<String, String> entrust(Map<String, Object> input) throws EngineException {
        Map<String, String> result = new HashMap<>();
        //任务id
        String taskId = input.get("taskId") == null ? "" : input.get("taskId").toString();
        // A missing target becomes an empty string and is still passed to the service; nothing
        // here rejects it.
        String entrustId = input.get(BpmActionVisitorBeanUtil.assert_("")) == null ? ""
                : input.get(BpmActionVisitorBeanUtil.assert_("")).toString();
        //当前登录人id
        String userId = GetSystemVariablesUtil.currentUserId();

        BpmResponseResult bpmResponseResult;
        // Exceptions from reading the database name or calling entrustTask are logged and rethrown
        // as EngineException with the original cause.
        try {
            String dbName = GetSystemVariablesUtil.getDBName();
            bpmResponseResult = changeDsService.entrustTask(taskId, entrustId, userId, dbName);
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new EngineException(e.getMessage(), e);
        }
        // Only the success code counts as success; any other code, including null, yields the
        // false code with the service message.
        if (WorkFlowActionName.RESULT_CODE_SUCCESS.equals(bpmResponseResult.getCode())) {
            result.put("code", WorkFlowActionName.RESULT_CODE_SUCCESS);
            result.put("message", "");
        } else {
            result.put("code", WorkFlowActionName.RESULT_CODE_FALSE);
            result.put("message", bpmResponseResult.getMsg());
        }
        return result;
    }
}
