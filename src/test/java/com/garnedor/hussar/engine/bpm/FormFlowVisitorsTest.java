/*
 * Checks the actions that save form data and then drive its process. Each test runs a service with
 * the process key, the form data and, where needed, the next node and participant. It then reads
 * the saved row from TableDataEngineService and the resulting task from the users' to-do lists.
 * The tests follow the business key from the saved record to the task, check that only the
 * assignee may complete a task, and check that a recall works only while the next step is still
 * undone.
 */
package com.garnedor.hussar.engine.bpm;

import static com.garnedor.hussar.engine.bpm.constant.WorkFlowActionName.FLOW_SELECT;
import static com.garnedor.hussar.engine.bpm.constant.WorkFlowActionName.FORM_DATA;
import static com.garnedor.hussar.engine.bpm.constant.WorkFlowActionName.PARTICIPANT_SELECT;
import static com.garnedor.hussar.engine.bpm.constant.WorkFlowActionName.PROCESS_DEFINITION_KEY;
import static com.garnedor.hussar.engine.bpm.constant.WorkFlowActionName.TASK_ID;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnedor.hussar.engine.bpm.constant.WorkFlowActionName;
import com.garnedor.hussar.engine.bpm.model.EngineBpmService;
import com.garnedor.hussar.engine.metadata.exception.EngineException;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The actions that save the form data and then start, complete or recall its process. */
class FormFlowVisitorsTest extends BpmTestSupport {

    @Test
    void flowFormSaveStartSavesTheRecordAndStartsItsProcessOnlyOnce() throws EngineException {
        String key = key();
        EngineBpmService service = register(WorkFlowActionName.FLOW_FORM_SAVE_START);
        // The form data carries no id, so TableDataEngineService generates one for the new row;
        // the action answers that id, and it becomes the process's business key.
        String id = (String) run(service, map(PROCESS_DEFINITION_KEY, key, FORM_DATA, map("title", "trip"))).getData();
        assertEquals("trip", tables.rows(service.getEngineServerId()).get(id).get("title"));
        assertEquals(id, todo("1", key).get("businessKey"));

        // Passing the id back updates the same row, because TableDataEngineService keeps a given
        // id instead of generating a new one.
        run(service, map(PROCESS_DEFINITION_KEY, key, FORM_DATA, map("id", id, "title", "trip 2")));
        assertEquals("trip 2", tables.rows(service.getEngineServerId()).get(id).get("title"));
        // There is still one task, so saving again does not start a second process for the record.
        assertEquals(1, todos("1", key).size());
    }

    @Test
    void flowFormSubmitStartsAndCompletesThenCompletesOnlyTheAssigneesTask() throws EngineException {
        String key = key();
        EngineBpmService service = register(WorkFlowActionName.FLOW_FORM_SUBMIT);
        // FLOW_SELECT names the next node and PARTICIPANT_SELECT its assignee, so one submit
        // starts the process and moves it to "approve" for user "2".
        String id = (String) run(service, map(PROCESS_DEFINITION_KEY, key, FORM_DATA, map("title", "trip"),
                FLOW_SELECT, "approve", PARTICIPANT_SELECT, "2")).getData();
        Map<String, Object> task = todo("2", key);
        assertEquals("approve", task.get("node"));
        assertEquals(id, task.get("businessKey"));

        Map<String, Object> params = map(FORM_DATA, map("id", id), TASK_ID, task.get("taskId"), PARTICIPANT_SELECT, "3");
        // The logged-in user is still "1", not the assignee "2", so completing the task is
        // refused.
        assertThrows(EngineException.class, () -> run(service, params));
        logIn(2L);
        // As user "2", the same parameters complete the task and pass it to user "3" at "step3".
        run(service, params);
        assertEquals("step3", todo("3", key).get("node"));
    }

    @Test
    void flowFormSubmitRejectStartsAndCompletesByLeap() throws EngineException {
        String key = key();
        // Empty form data and no FLOW_SELECT still leave a task at "step2" for user "2".
        run(WorkFlowActionName.FLOW_FORM_SUBMIT_REJECT, map(PROCESS_DEFINITION_KEY, key, FORM_DATA, map(),
                PARTICIPANT_SELECT, "2"));
        assertEquals("step2", todo("2", key).get("node"));
    }

    @Test
    void flowTableHandleSavesTheRowAndStartsAndCompletes() throws EngineException {
        String key = key();
        // The action answers the saved row's id, which must equal the business key of the new
        // task.
        Object id = run(WorkFlowActionName.FLOW_TABLE_HANDLE, map(PROCESS_DEFINITION_KEY, key, FORM_DATA, map(),
                PARTICIPANT_SELECT, "2")).getData();
        assertEquals(id, todo("2", key).get("businessKey"));
    }

    @Test
    void tableFlowStartAndSubmitStartsAProcessAndCompletesItsFirstTask() throws EngineException {
        String key = key();
        // The business key comes straight from the parameters, not from a saved row. After the
        // first task is completed, user "1" holds the next task at "step2".
        run(WorkFlowActionName.TABLE_FLOW_START_AND_SUBMIT, map(PROCESS_DEFINITION_KEY, key, "", "order-7"));
        Map<String, Object> task = todo("1", key);
        assertEquals("step2", task.get("node"));
        assertEquals("order-7", task.get("businessKey"));
    }

    @Test
    void flowFormRecallWithdrawsATaskJustCompletedButNotOnceTheNextStepIsDone() throws EngineException {
        String key = key();
        // process hands the first task from user "1" to "2", so taskIds.get(0) is the task just
        // completed.
        List<String> taskIds = process(key, key(), "2");
        // Recalling that task puts the process back at "start" for user "1" and takes user "2"'s
        // task away.
        run(WorkFlowActionName.FLOW_FORM_RECALL, map(FORM_DATA, map(), TASK_ID, taskIds.get(0), "", true));
        assertEquals("start", todo("1", key).get("node"));
        assertTrue(todos("2", key).isEmpty());

        // Here user "2" has also completed the following step and handed it to "3", so recalling
        // the first task is refused.
        List<String> doneTwice = process(key, key(), "2", "3");
        assertThrows(EngineException.class, () -> run(WorkFlowActionName.FLOW_FORM_RECALL,
                map(FORM_DATA, map(), TASK_ID, doneTwice.get(0), "", true)));
    }
}
