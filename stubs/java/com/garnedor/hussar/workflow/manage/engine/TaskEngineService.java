/* Stand-in for the host platform (see stubs/ in the README): the workflow engine's tasks, over InstanceEngineService's store. */
package com.garnedor.hussar.workflow.manage.engine;

import static com.garnedor.hussar.workflow.manage.engine.InstanceEngineService.INSTANCES;
import static com.garnedor.hussar.workflow.manage.engine.InstanceEngineService.ok;
import static com.garnedor.hussar.workflow.manage.engine.InstanceEngineService.refuse;
import static com.garnedor.hussar.workflow.manage.engine.InstanceEngineService.split;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.garnedor.hussar.platform.core.base.apiresult.ApiResponse;
import com.garnedor.hussar.platform.core.base.apiresult.ResultCode;
import com.garnedor.hussar.workflow.engine.bpm.taskmanage.vo.TaskManagerQueryVo;
import com.garnedor.hussar.workflow.engine.response.BpmResponseResult;
import com.garnedor.hussar.workflow.manage.engine.InstanceEngineService.Instance;
import com.garnedor.hussar.workflow.manage.engine.InstanceEngineService.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class TaskEngineService {

    private TaskEngineService() {
    }

    /** The running instance whose current task is taskId, when userId (if given) is one of its assignees. */
    static Instance running(String taskId, String userId) {
        return INSTANCES.stream()
                .filter(i -> i.current() != null && i.current().id.equals(taskId))
                .filter(i -> userId == null || i.current().assignees.contains(userId))
                .findFirst().orElse(null);
    }

    public static BpmResponseResult completeTask(String taskId, String userId, Map<String, String> appointMap,
            Object unused, String comment, Map<String, Object> variables) {
        Instance instance = running(taskId, userId);
        if (instance == null) {
            return refuse("no task " + taskId + " for user " + userId);
        }
        Map.Entry<String, String> appointed = appointMap == null || appointMap.isEmpty() ? null
                : appointMap.entrySet().iterator().next();
        String node = appointed == null || appointed.getKey() == null || appointed.getKey().isEmpty()
                ? "step" + (instance.steps.size() + 1) : appointed.getKey();
        List<String> assignees = split(appointed == null ? null : appointed.getValue());
        instance.steps.add(new Task(node, assignees.isEmpty() ? List.of(userId) : assignees));
        return ok();
    }

    public static BpmResponseResult completeLeapTask(String taskId, String userId, Map<String, String> nodeAppointUserIds,
            Object unused, String comment, Map<String, Object> variables) {
        return completeTask(taskId, userId, nodeAppointUserIds, unused, comment, variables);
    }

    /** Moves the task back to the step that target picks among the earlier steps (none: refused). */
    private static BpmResponseResult rejectTo(String taskId, String userId, Function<List<Task>, Task> target) {
        Instance instance = running(taskId, userId);
        if (instance == null) {
            return refuse("no task " + taskId + " for user " + userId);
        }
        Task step = target.apply(instance.earlier());
        if (step == null) {
            return refuse("nothing to go back to from task " + taskId);
        }
        instance.moveBackTo(step);
        return ok();
    }

    public static BpmResponseResult rejectToFirstTask(String taskId, String userId, String comment, Object unused,
            boolean notify, Object variables) {
        return rejectTo(taskId, userId, earlier -> earlier.isEmpty() ? null : earlier.get(0));
    }

    public static BpmResponseResult rejectToLastTask(String taskId, String userId, String comment, Object unused,
            boolean notify, Object variables) {
        return rejectTo(taskId, userId, earlier -> earlier.isEmpty() ? null : earlier.get(earlier.size() - 1));
    }

    public static BpmResponseResult rejectToAnyTask(String taskId, String userId, String targetNode, String comment,
            Object unused, boolean notify, Object variables) {
        return rejectTo(taskId, userId, earlier -> earlier.stream()
                .filter(t -> t.node.equals(targetNode)).reduce((first, last) -> last).orElse(null));
    }

    public static BpmResponseResult withdrawState(String taskId) {
        boolean justBefore = INSTANCES.stream().map(Instance::earlier)
                .anyMatch(earlier -> !earlier.isEmpty() && earlier.get(earlier.size() - 1).id.equals(taskId));
        return ok(justBefore);
    }

    public static BpmResponseResult revokeTask(String taskId, String userId, String comment, boolean revoke, Object unused) {
        for (Instance instance : INSTANCES) {
            for (Task step : instance.earlier()) {
                if (step.id.equals(taskId) && step.assignees.contains(userId)) {
                    instance.moveBackTo(step);
                    return ok();
                }
            }
        }
        return refuse("no earlier task " + taskId + " of user " + userId + " to recall");
    }

    public static BpmResponseResult taskAddAssignee(String taskId, String userIds) {
        Instance instance = running(taskId, null);
        if (instance == null) {
            return refuse("no task " + taskId);
        }
        List<String> assignees = instance.current().assignees;
        split(userIds).stream().filter(u -> !assignees.contains(u)).forEach(assignees::add);
        return ok();
    }

    public static BpmResponseResult entrustTask(String taskId, String userId, String entrustId) {
        Instance instance = running(taskId, userId);
        if (instance == null || entrustId == null || entrustId.isEmpty()) {
            return refuse("task " + taskId + " of user " + userId + " can't be entrusted to " + entrustId);
        }
        List<String> assignees = instance.current().assignees;
        assignees.set(assignees.indexOf(userId), entrustId);
        return ok();
    }

    public static BpmResponseResult queryNextAssignee(String processDefinitionKey, String taskId, String stepId,
            String userId, Object unused) {
        if (taskId == null || taskId.isEmpty()) {
            return ok(userId);
        }
        Instance instance = running(taskId, null);
        return instance == null ? refuse("no task " + taskId) : ok(instance.current().assignees.toArray());
    }

    public static ApiResponse<Page<TaskManagerQueryVo>> queryToDoTaskList(String userId, String processDefinitionKey,
            Object unused, Integer current, Integer size) {
        List<TaskManagerQueryVo> tasks = INSTANCES.stream()
                .filter(i -> i.current() != null && i.current().assignees.contains(userId))
                .filter(i -> processDefinitionKey == null || processDefinitionKey.isEmpty()
                        || processDefinitionKey.equals(i.processKey))
                .map(i -> {
                    Map<String, Object> variables = new HashMap<>();
                    variables.put("taskId", i.current().id);
                    variables.put("node", i.current().node);
                    variables.put("businessKey", i.businessKey);
                    TaskManagerQueryVo vo = new TaskManagerQueryVo();
                    vo.setVariables(variables);
                    return vo;
                }).collect(Collectors.toList());
        Page<TaskManagerQueryVo> page = new Page<>(current, size, tasks.size());
        int from = (int) Math.min(page.offset(), tasks.size());
        page.setRecords(new ArrayList<>(tasks.subList(from, (int) Math.min(from + (long) size, tasks.size()))));
        return new ApiResponse<>(ResultCode.SUCCESS, "", page);
    }
}
