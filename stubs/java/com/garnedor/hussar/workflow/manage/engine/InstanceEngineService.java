/* Stand-in for the host platform (see stubs/ in the README): the workflow engine's process instances, in memory. */
package com.garnedor.hussar.workflow.manage.engine;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garnedor.hussar.platform.core.base.apiresult.ApiResponse;
import com.garnedor.hussar.platform.core.base.apiresult.ResultCode;
import com.garnedor.hussar.workflow.engine.response.BpmResponseResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * Process instances without process definitions: each keeps its steps so far (the first one its
 * starter's), the last of them being its current task while it runs. TaskEngineService works on the
 * same store.
 */
public class InstanceEngineService {

    static final List<Instance> INSTANCES = new ArrayList<>();

    private static final AtomicLong TASK_IDS = new AtomicLong();

    private InstanceEngineService() {
    }

    /** A step of an instance: the task that stood at a node for its assignees. */
    static final class Task {
        final String id = String.valueOf(TASK_IDS.incrementAndGet());
        final String node;
        final List<String> assignees;

        Task(String node, List<String> assignees) {
            this.node = node;
            this.assignees = new ArrayList<>(assignees);
        }
    }

    static final class Instance {
        final String processKey;
        final String businessKey;
        final List<Task> steps = new ArrayList<>();
        boolean ended;

        Instance(String processKey, String businessKey) {
            this.processKey = processKey;
            this.businessKey = businessKey;
        }

        Task current() {
            return ended ? null : steps.get(steps.size() - 1);
        }

        /** The steps before the current task (none once ended). */
        List<Task> earlier() {
            return ended ? List.of() : steps.subList(0, steps.size() - 1);
        }

        boolean atFirstStep() {
            return !ended && steps.size() == 1;
        }

        /** Makes the given step's node and assignees current again, as a new task. */
        void moveBackTo(Task step) {
            steps.subList(steps.indexOf(step), steps.size()).clear();
            steps.add(new Task(step.node, step.assignees));
        }
    }

    static BpmResponseResult ok(Object... result) {
        return new BpmResponseResult("1", "", new JSONArray(Arrays.asList(result)));
    }

    static BpmResponseResult refuse(String msg) {
        return new BpmResponseResult("0", msg, new JSONArray());
    }

    static List<String> split(String values) {
        return values == null ? new ArrayList<>() : Arrays.stream(values.split(","))
                .map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }

    private static List<Instance> byBusinessKeys(String businessKeys) {
        List<String> keys = split(businessKeys);
        return INSTANCES.stream().filter(i -> keys.contains(i.businessKey)).collect(Collectors.toList());
    }

    public static BpmResponseResult startProcessInstanceByKey(String processDefinitionKey, String userId,
            String businessKey, Object variables) {
        if (processDefinitionKey == null || processDefinitionKey.isEmpty()) {
            return refuse("no process definition key");
        }
        Instance instance = new Instance(processDefinitionKey, businessKey);
        instance.steps.add(new Task("start", List.of(userId)));
        INSTANCES.add(instance);
        JSONObject first = new JSONObject();
        first.put("taskId", instance.current().id);
        return ok(first);
    }

    public static BpmResponseResult checkProcessInstByBusinessKey(String businessKey) {
        return byBusinessKeys(businessKey).isEmpty() ? ok() : refuse("a process already runs for " + businessKey);
    }

    public static BpmResponseResult endProcess(String taskId, String userId, String reason) {
        Instance instance = TaskEngineService.running(taskId, userId);
        if (instance == null) {
            return refuse("no task " + taskId + " for user " + userId);
        }
        instance.ended = true;
        return ok();
    }

    public static ApiResponse<String> validateEditAuthority(String businessKey) {
        List<Instance> instances = byBusinessKeys(businessKey);
        if (instances.isEmpty()) {
            return new ApiResponse<>(ResultCode.SUCCESS, "", null);
        }
        Instance latest = instances.get(instances.size() - 1);
        if (latest.atFirstStep()) {
            return new ApiResponse<>(ResultCode.SUCCESS, "", latest.current().node);
        }
        return new ApiResponse<>(ResultCode.FAILURE, "the process of " + businessKey + " has gone past its first step", null);
    }

    public static BpmResponseResult validateDeleteByBusinessKey(String businessKeys) {
        List<Instance> instances = byBusinessKeys(businessKeys);
        if (instances.isEmpty()) {
            return ok("0");
        }
        return ok(instances.stream().allMatch(Instance::atFirstStep) ? "1" : "2");
    }

    public static BpmResponseResult deleteProcessInstanceByBusinessKey(String businessKeys) {
        INSTANCES.removeAll(byBusinessKeys(businessKeys));
        return ok();
    }

    public static BpmResponseResult deleteProcessInstanceByBusinessKeyList(String businessKeys, boolean cascade) {
        return deleteProcessInstanceByBusinessKey(businessKeys);
    }
}
