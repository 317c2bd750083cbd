package com.garnedor.hussar.engine.bpm;

import com.garnedor.hussar.engine.bpm.dao.EngineBpmServiceMapper;
import com.garnedor.hussar.engine.bpm.model.EngineBpmService;
import com.garnedor.hussar.engine.bpm.service.BpmProxyConfigService;
import com.garnedor.hussar.engine.bpm.util.BpmActionVisitorBeanUtil;
import com.garnedor.hussar.engine.common.util.EngineTenantUtil;
import com.garnedor.hussar.engine.metadata.dto.EngineDataserviceConfigurationTableDto;
import com.garnedor.hussar.engine.metadata.enums.EngineNameEnum;
import com.garnedor.hussar.engine.metadata.exception.EngineException;
import com.garnedor.hussar.engine.metadata.model.InvokeResponse;
import com.garnedor.hussar.engine.metadata.service.TableDataEngineService;
import com.garnedor.hussar.workflow.engine.bpm.taskmanage.vo.TaskManagerQueryVo;
import com.garnedor.hussar.workflow.manage.engine.InstanceEngineService;
import com.garnedor.hussar.workflow.manage.engine.TaskEngineService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Boots the host example's application and runs a visitor as JOBS.md says: register its service,
 * load the row with selectById, accept(getBpmVisitor(action), params). The logged-in user is "1".
 */
@SpringBootTest
abstract class BpmTestSupport {

    private static final AtomicInteger KEYS = new AtomicInteger();

    @Autowired
    BpmProxyConfigService configService;

    @Autowired
    EngineBpmServiceMapper mapper;

    @Autowired
    TableDataEngineService tables;

    @BeforeEach
    void logIn() {
        logIn(1L);
        EngineTenantUtil.setTenantId("t1");
    }

    static void logIn(Long userId) {
        EngineTenantUtil.setUserId(userId);
    }

    /** A process key (or business key) that no other test uses. */
    static String key() {
        return "k" + KEYS.incrementAndGet();
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    EngineBpmService register(String action) throws EngineException {
        Long id = configService.saveSingleTableService(action, EngineNameEnum.TABLE_DATA, new EngineDataserviceConfigurationTableDto());
        return mapper.selectById(id);
    }

    static InvokeResponse run(EngineBpmService service, Map<String, Object> params) throws EngineException {
        return service.accept(BpmActionVisitorBeanUtil.getBpmVisitor(service.getServiceAction()), params);
    }

    InvokeResponse run(String action, Map<String, Object> params) throws EngineException {
        return run(register(action), params);
    }

    /** Saves a record through the service's own data-service configuration; answers its id. */
    String record(EngineBpmService service) throws EngineException {
        return (String) tables.invokeMethod(map("title", "trip"), service.getEngineServerId()).getData();
    }

    /** Starts a process for user "1" and hands each step on to the next user; answers the task ids in order. */
    static List<String> process(String key, String businessKey, String... nextUsers) {
        String taskId = InstanceEngineService.startProcessInstanceByKey(key, "1", businessKey, null)
                .getResult().getJSONObject(0).getString("taskId");
        List<String> taskIds = new ArrayList<>(List.of(taskId));
        String user = "1";
        for (String next : nextUsers) {
            TaskEngineService.completeTask(taskId, user, Map.of("", next), null, "", null);
            taskId = (String) todo(next, key).get("taskId");
            taskIds.add(taskId);
            user = next;
        }
        return taskIds;
    }

    /** The variables (taskId, node, businessKey) of the user's running tasks of that process key. */
    static List<Map<String, Object>> todos(String userId, String key) {
        return TaskEngineService.queryToDoTaskList(userId, key, null, 1, 99).getData().getRecords()
                .stream().map(TaskManagerQueryVo::getVariables).collect(Collectors.toList());
    }

    /** The user's one running task of that process key. */
    static Map<String, Object> todo(String userId, String key) {
        List<Map<String, Object>> todos = todos(userId, key);
        if (todos.size() != 1) {
            throw new AssertionError("user " + userId + " has " + todos.size() + " tasks of " + key);
        }
        return todos.get(0);
    }
}
