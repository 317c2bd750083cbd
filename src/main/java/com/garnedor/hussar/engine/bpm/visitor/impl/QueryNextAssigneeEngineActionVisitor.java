/*
 * Runs the ENGINE.QueryNextAssignee action, which looks up the assignees of a process's next node.
 * visit calls queryNextAssignee, which reads the process key, task id and a step value from the
 * input map. It passes them, with the user id and the current database name, to
 * changeDsService.queryNextAssignee, then reduces the response to a map with code, message and, on
 * success, data. visit turns a failure code into an EngineException; otherwise it returns a
 * successful InvokeResponse carrying that data. Absent input keys become empty strings, not null.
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

/**
 * Registered as a Spring bean under this explicit name rather than the default derived from the
 * class name.
 */
@Component("ENGINE.QueryNextAssignee")
public class QueryNextAssigneeEngineActionVisitor implements BpmActionVisitor {

    /**
     * 注入切换数据源方法
     */
    @Autowired
    private BpmChangeDsServiceImpl changeDsService;

    /**
     * 流程下一个节点审批人查询
     *
     * @param input 流程传的参数
     * @return 返回下一节点的审批人
     * @throws EngineException 抛出异常信息
     */
    private Map<String, Object> queryNextAssignee(Map<String, Object> input) throws EngineException {
        // Holds code and message; data is added only on the success branch.
        Map<String, Object> result = new HashMap<>();
        //流程xml对应的key
        String processDefinitionKey = input.get("processDefinitionKey") == null ? "" : input.get("processDefinitionKey").toString();
        //任务id
        String taskId = input.get("taskId") == null ? "" : input.get("taskId").toString();
        String stepId = input.get(WorkFlowActionName.synchronized_("")) == null ? ""
                : input.get(BpmActionVisitorBeanUtil.assert_("")).toString();
        //当前登录人id，仅在没有任务id时传入
        String userId = GetSystemVariablesUtil.currentUserId();
        // The user id is sent only when no task id is given. For example, a taskId of "" keeps the
        // current user, while a taskId of "t1" sends null.
        if (!"".equals(taskId)) {
            userId = null;
        }
        BpmResponseResult bpmResponseResult;
        try {
            // The database name is read inside the try block, so a failure while reading it is
            // also wrapped in EngineException.
            String dbName = GetSystemVariablesUtil.getDBName();
            bpmResponseResult = changeDsService.queryNextAssignee(processDefinitionKey, taskId, stepId,
                    userId, dbName);
        } catch (Exception e) {
            // Any exception from the service is logged and rethrown with its cause kept, so the
            // code below never runs with an unassigned response.
            logger.error(e.getMessage());
            throw new EngineException(e.getMessage(), e);
        }
        // Only the success code counts as success. Any other code, including null, takes the else
        // branch, which has the service message and no data entry.
        if (WorkFlowActionName.RESULT_CODE_SUCCESS.equals(bpmResponseResult.getCode())) {
            result.put("code", WorkFlowActionName.RESULT_CODE_SUCCESS);
            result.put("message", "");
            result.put("data", bpmResponseResult.getResult());
        } else {
            result.put("code", WorkFlowActionName.RESULT_CODE_FALSE);
            result.put("message", bpmResponseResult.getMsg());
        }
        return result;
    }

    /**
     * 日志管理
     */
    private static final Logger logger = LoggerFactory.getLogger(QueryNextAssigneeEngineActionVisitor.class);

    /**
     * 调用查询下一环节的审批人接口
     *
     * @param bpmService 流程基本信息
     * @param input 流程传的参数
     * @return 调用查询下一环节的审批人接口是否成功标识
     * @throws EngineException 抛出异常信息
     */
    @Override
    public InvokeResponse visit(EngineBpmService bpmService, Map<String, Object> input) throws EngineException {
        InvokeResponse invokeResponse = new InvokeResponse();
        Map<String, Object> result = queryNextAssignee(input);
        // queryNextAssignee only ever sets the success or the false code, so the else branch is
        // the success path.
        if (WorkFlowActionName.RESULT_CODE_FALSE.equals(result.get("code"))) {
            logger.error((String) result.get("message"));
            throw new EngineException((String) result.get("message"));
        } else {
            invokeResponse.setSuccess(true);
            // The service result is copied as is; it is null here if the service returned no
            // result.
            invokeResponse.setData(result.get("data"));
        }
        return invokeResponse;
    }
}
