/*
 * Checks the actions that work on existing workflow tasks rather than on records. Each test starts
 * processes with BpmTestSupport.process, logs in as the task's holder where needed, runs the
 * action by name and reads the result from the action's data or the users' to-do lists. The reject
 * actions are checked for where they send a task, entrust and endorsement for who then holds it,
 * and updates and rejects for the steps at which they are refused.
 */
package com.garnedor.hussar.engine.bpm;

import static com.garnedor.hussar.engine.bpm.constant.WorkFlowActionName.PROCESS_DEFINITION_KEY;
import static com.garnedor.hussar.engine.bpm.constant.WorkFlowActionName.REJECT_NODE;
import static com.garnedor.hussar.engine.bpm.constant.WorkFlowActionName.TASK_ID;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.garnedor.hussar.engine.bpm.constant.WorkFlowActionName;
import com.garnedor.hussar.engine.metadata.exception.EngineException;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The actions on the workflow engine's tasks: query, reject, hand on, end. */
class TaskVisitorsTest extends BpmTestSupport {

    @Test
    void flowQueryCountsTheUsersTasksOfTheProcessKey() throws EngineException {
        String key = key();
        process(key, key());
        process(key, key());
        // Only this third process is handed on to user "2", so two of the three still sit with
        // user "1".
        process(key, key(), "2");
        Map<?, ?> page = (Map<?, ?>) run(WorkFlowActionName.FLOW_QUERY, map(PROCESS_DEFINITION_KEY, key)).getData();
        // The page counts user "1"'s two tasks of this key as the long 2L, not the three processes
        // started.
        assertEquals(2L, page.get(""));
    }

    @Test
    void queryNextAssigneeGivesTheTasksAssigneesOrTheUserBeforeAStart() throws EngineException {
        // taskIds.get(1) is the task handed to user "2", who is answered as its assignee.
        List<String> taskIds = process(key(), key(), "2");
        assertEquals(new JSONArray(List.of("2")),
                run(WorkFlowActionName.QUERY_NEXT_ASSIGNEE, map(TASK_ID, taskIds.get(1))).getData());
        // Without a task id, the answer is the logged-in user, "1".
        assertEquals(new JSONArray(List.of("1")), run(WorkFlowActionName.QUERY_NEXT_ASSIGNEE, map()).getData());
    }

    @Test
    void flowTableUpdateAllowsEditingOnlyUntilTheFirstStepIsDone() throws EngineException {
        String atStart = key();
        String pastStart = key();
        // Each process gets its own fresh key; the action is given only the business key.
        process(key(), atStart);
        process(key(), pastStart, "2");
        // While the process is still at its first task, editing is allowed and the action answers
        // the node name, "start".
        assertEquals("start", run(WorkFlowActionName.FLOW_TABLE_UPDATE, map("", atStart)).getData());
        // Once user "1" has handed the task on to "2", editing is refused.
        assertThrows(EngineException.class, () -> run(WorkFlowActionName.FLOW_TABLE_UPDATE, map("", pastStart)));
    }

    @Test
    void prevNodeRejectSendsTheTaskBackOneStepButNotFromTheFirst() throws EngineException {
        String key = key();
        List<String> taskIds = process(key, key(), "2", "3");
        // The task at index 2 belongs to user "3", so the test runs as that user.
        logIn(3L);
        run(WorkFlowActionName.PREV_NODE_REJECT, map(TASK_ID, taskIds.get(2)));
        // Rejecting user "3"'s task at "step3" sends it back one step, to "step2" for user "2".
        assertEquals("step2", todo("2", key).get("node"));

        // The test logs in again as user "1", who holds the first task of the next process.
        logIn(1L);
        String first = process(key(), key()).get(0);
        // A task at the first step has no step before it, so the reject is refused.
        assertThrows(EngineException.class, () -> run(WorkFlowActionName.PREV_NODE_REJECT, map(TASK_ID, first)));
    }

    @Test
    void initialNodeRejectSendsTheTaskBackToTheFirstStep() throws EngineException {
        String key = key();
        List<String> taskIds = process(key, key(), "2", "3");
        logIn(3L);
        // From user "3"'s task, two steps in, the process goes straight back to "start" for user
        // "1".
        run(WorkFlowActionName.INITIAL_NODE_REJECT, map(TASK_ID, taskIds.get(2)));
        assertEquals("start", todo("1", key).get("node"));
    }

    @Test
    void anyNodeRejectSendsTheTaskBackToTheNamedStep() throws EngineException {
        String key = key();
        // Three hand-ons make index 3 user "4"'s task; REJECT_NODE names "step2" as the node to
        // return to.
        List<String> taskIds = process(key, key(), "2", "3", "4");
        logIn(4L);
        run(WorkFlowActionName.ANY_NODE_REJECT, map(TASK_ID, taskIds.get(3), REJECT_NODE, "step2"));
        assertEquals("step2", todo("2", key).get("node"));
    }

    @Test
    void freeRejectFollowsItsStrategyAndRefusesAnUnknownOne() throws EngineException {
        String key = key();
        List<String> taskIds = process(key, key(), "2", "3");
        logIn(3L);
        // A strategy name the action does not know makes it throw EngineException.
        assertThrows(EngineException.class,
                () -> run(WorkFlowActionName.FREE_REJECT, map(TASK_ID, taskIds.get(2), "", "sideways")));
        // With "initial", the process goes back to "start" for user "1", as INITIAL_NODE_REJECT
        // does.
        run(WorkFlowActionName.FREE_REJECT, map(TASK_ID, taskIds.get(2), "", "initial"));
        assertEquals("start", todo("1", key).get("node"));
    }

    @Test
    void taskEntrustHandsTheUsersTaskToAnother() throws EngineException {
        String key = key();
        String taskId = process(key, key()).get(0);
        // The task keeps its id; only its holder changes from user "1" to user "5".
        run(WorkFlowActionName.TASK_ENTRUST, map(TASK_ID, taskId, "", "5"));
        assertEquals(taskId, todo("5", key).get("taskId"));
        assertTrue(todos("1", key).isEmpty());
    }

    @Test
    void taskEndorsementAddsAssignees() throws EngineException {
        String key = key();
        String taskId = process(key, key()).get(0);
        // The extra users come as one comma-separated string; afterwards users "1", "6" and "7"
        // each see the same task id.
        run(WorkFlowActionName.TASK_ENDORSEMENT, map(TASK_ID, taskId, "", "6,7"));
        for (String user : List.of("1", "6", "7")) {
            assertEquals(taskId, todo(user, key).get("taskId"));
        }
    }

    @Test
    void endProcessEndsTheProcessOfTheTask() throws EngineException {
        String key = key();
        String taskId = process(key, key()).get(0);
        // Ending by task id ends the whole process, so user "1" has no task of this key left.
        run(WorkFlowActionName.END_PROCESS, map(TASK_ID, taskId));
        assertTrue(todos("1", key).isEmpty());
    }
}
