/*
 * Wraps static calls on the workflow InstanceEngineService and TaskEngineService so each runs
 * against the data source named by its connName argument through the HussarDs annotation. Apart
 * from that annotation, connName is not used in any method body; other arguments are passed
 * through, sometimes reordered and with fixed null or boolean values added. rejectToFirstTask is
 * the one method with logic, choosing the reject call from a type string.
 */
package com.garnedor.hussar.engine.bpm.service.impl;

import com.garnedor.hussar.engine.bpm.constant.WorkFlowActionName;
import com.garnedor.hussar.platform.core.base.apiresult.ApiResponse;
import com.garnedor.hussar.support.datasource.annotations.HussarDs;
import com.garnedor.hussar.workflow.engine.response.BpmResponseResult;
import com.garnedor.hussar.workflow.manage.engine.InstanceEngineService;
import com.garnedor.hussar.workflow.manage.engine.TaskEngineService;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * <p>
 * 按指定数据源调用工作流引擎的服务类
 * </p>
 *
 */
@Component
public class BpmChangeDsServiceImpl {

    /**
     * Reject type values compared in rejectToFirstTask; matching is exact and case-sensitive.
     */
    private static final String INITIAL = "initial";

    private static final String ANY = "any";

    private static final String PREV = "prev";

    @HussarDs("#connName")
    public BpmResponseResult endProcess(String taskId,String reason, String userId, String connName) {
        // The engine takes userId before reason, the reverse of this method's parameter order.
        return InstanceEngineService.endProcess(taskId, userId, reason);
    }

    @HussarDs("#connName")
    public BpmResponseResult rejectToLastTask(String taskId,String comment, String userId,String connName) {
        // Same engine call that rejectToFirstTask makes for the "prev" reject type.
        return TaskEngineService.rejectToLastTask(taskId, userId, comment, null, true, null);
    }

    @HussarDs("#connName")
    public BpmResponseResult revokeTask(String taskId,String comment, boolean revoke, String userId,String connName) {
        return TaskEngineService.revokeTask(taskId, userId, comment, revoke, null);
    }

    @HussarDs("#connName")
    public BpmResponseResult taskAddAssignee(String taskId,String addUserIds, String connName) {
        return TaskEngineService.taskAddAssignee(taskId, addUserIds);
    }

    @HussarDs("#connName")
    public BpmResponseResult validateDeleteByBusinessKey(String businessKey,String connName) {
        return InstanceEngineService.validateDeleteByBusinessKey(businessKey);
    }

    @HussarDs("#connName")
    public BpmResponseResult checkProcessInstByBusinessKey(String id, String connName) {
        return InstanceEngineService.checkProcessInstByBusinessKey(id);
    }

    @HussarDs("#connName")
    public BpmResponseResult deleteProcessInstanceByBusinessKeyList(String businessKeyList, String connName) {
        // businessKeyList travels as a single String together with a fixed false flag.
        return InstanceEngineService.deleteProcessInstanceByBusinessKeyList(businessKeyList, false);
    }

    @HussarDs("#connName")
    public BpmResponseResult deleteProcessInstanceByBusinessKey(String businessKey, String connName) {
        return InstanceEngineService.deleteProcessInstanceByBusinessKey(businessKey);
    }

    @HussarDs("#connName")
    public BpmResponseResult queryNextAssignee(String processDefinitionKey , String taskId, String stepId, String userId,String connName) {
        return TaskEngineService.queryNextAssignee(processDefinitionKey, taskId, stepId, userId, null);
    }

    @HussarDs("#connName")
    public BpmResponseResult rejectToFirstTask(String taskId, String comment, String targetTaskName,String rejectType,String userId,BpmResponseResult bpmResponseResult,String connName) {
        // Calling equals on the constants keeps a null rejectType from throwing; null or any
        // unmatched value skips all three branches and returns the caller's bpmResponseResult
        // unchanged. Example: "any" calls rejectToAnyTask with targetTaskName, which the other two
        // branches ignore.
        if (INITIAL.equals(rejectType)) {
            bpmResponseResult = TaskEngineService.rejectToFirstTask(taskId, userId, comment, null, true, null);
        } else if (PREV.equals(rejectType)) {
            bpmResponseResult = TaskEngineService.rejectToLastTask(taskId, userId, comment, null, true, null);
        } else if (ANY.equals(rejectType)){
            bpmResponseResult = TaskEngineService.rejectToAnyTask(taskId, userId, targetTaskName, comment, null, true, null);
        }
        return bpmResponseResult;
    }

    @HussarDs("#connName")
    public BpmResponseResult completeTask(String taskId, String comment, Map<String, String> appointMap, Map<String, Object> condition, String userId, String connName) {
        // userId goes before appointMap and comment comes after a null argument, so the engine's
        // order differs from this method's.
        return TaskEngineService.completeTask(taskId, userId, appointMap, null, comment, condition);
    }

    @HussarDs("#connName")
    public BpmResponseResult completeLeapTask(String taskId, String comment, Map<String, String> nodeAppointUserIds, Map<String, Object> condition, String userId, String connName) {
        return TaskEngineService.completeLeapTask(taskId, userId, nodeAppointUserIds, null, comment, condition);
    }

    @HussarDs("#connName")
    public BpmResponseResult entrustTask(String taskId,String entrustId, String userId, String connName) {
        return TaskEngineService.entrustTask(taskId, userId, entrustId);
    }

    @HussarDs("#connName")
    public BpmResponseResult withdrawState(String taskId, String connName) {
        return TaskEngineService.withdrawState(taskId);
    }

    @HussarDs("#connName")
    public BpmResponseResult startProcessInstanceByKey(String processDefinitionKey, String businessKey, String userId, String connName) {
        // userId is passed ahead of businessKey, the reverse of this method's parameter order.
        return InstanceEngineService.startProcessInstanceByKey(processDefinitionKey, userId, businessKey , null);
    }

    @HussarDs("#connName")
    public ApiResponse<?> queryToDoTaskList(Map<String, Object> taskListMap,Integer current,Integer size,String userId, String connName) {
        // taskListMap must be non-null and its PROCESS_DEFINITION_KEY value a String or null; any
        // other type fails the cast with ClassCastException. current and size are passed on as
        // given.
        return TaskEngineService.queryToDoTaskList(userId, (String) taskListMap.get(WorkFlowActionName.PROCESS_DEFINITION_KEY),null, current, size);
    }

    @HussarDs("#connName")
    public ApiResponse<?> validateEditAuthority(String businessKey,String connName) {
        return InstanceEngineService.validateEditAuthority(businessKey);
    }

    @HussarDs("#connName")
    public BpmResponseResult rejectToAnyTask(String taskId, String reason, String targetTaskName, String userId, String connName) {
        // reason fills the comment position after targetTaskName, matching the "any" branch of
        // rejectToFirstTask.
        return TaskEngineService.rejectToAnyTask(taskId, userId, targetTaskName, reason, null, true, null);
    }


}
