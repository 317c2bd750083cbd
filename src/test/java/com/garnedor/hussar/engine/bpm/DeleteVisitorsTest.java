/*
 * Checks the delete actions end to end. Each test registers a service, saves records through its
 * data-service configuration and starts a process with each record's id as business key. It then
 * runs the action and checks both the rows left in TableDataEngineService and the users' to-do
 * lists. The un-start variants are also checked to refuse once the process has moved past its
 * first step, keeping both the record and the process.
 */
package com.garnedor.hussar.engine.bpm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnedor.hussar.engine.bpm.constant.WorkFlowActionName;
import com.garnedor.hussar.engine.bpm.model.EngineBpmService;
import com.garnedor.hussar.engine.metadata.exception.EngineException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The actions that delete records and their processes. */
class DeleteVisitorsTest extends BpmTestSupport {

    /**
     * Four actions share one scenario; the un-start ones succeed here because the process is still
     * at user "1"'s first task.
     */
    @ParameterizedTest
    @ValueSource(strings = {WorkFlowActionName.FLOW_FORM_DELETE, WorkFlowActionName.FLOW_TABLE_DELETE,
            WorkFlowActionName.FLOW_FORM_DELETE_UN_START, WorkFlowActionName.FLOW_TABLE_DELETE_UN_START})
    void deletesTheRecordAndItsProcess(String action) throws EngineException {
        String key = key();
        EngineBpmService service = register(action);
        String id = record(service);
        process(key, id);
        // The action answers 1, the count of records deleted, and the row is gone from the
        // configuration's map.
        assertEquals(1, run(service, map("", id)).getData());
        assertNull(tables.rows(service.getEngineServerId()).get(id));
        // The process started for the record is removed too, so user "1" has no task of this key
        // left.
        assertTrue(todos("1", key).isEmpty());
    }

    @Test
    void flowTableDeleteBatchDeletesTheRecordsAndTheirProcesses() throws EngineException {
        String key = key();
        EngineBpmService service = register(WorkFlowActionName.FLOW_TABLE_DELETE_BATCH);
        String first = record(service);
        String second = record(service);
        process(key, first);
        // The second process is handed on to user "2", so the batch has to remove processes at
        // different steps and assignees.
        process(key, second, "2");
        // The ids go as one comma-separated string; for records "3" and "4" that is "3,4", and the
        // answer 2 counts both deletions.
        assertEquals(2, run(service, map(WorkFlowActionName.IDS, first + "," + second)).getData());
        assertTrue(tables.rows(service.getEngineServerId()).isEmpty());
        assertTrue(todos("1", key).isEmpty());
        assertTrue(todos("2", key).isEmpty());
    }

    @ParameterizedTest
    @ValueSource(strings = {WorkFlowActionName.FLOW_FORM_DELETE_UN_START, WorkFlowActionName.FLOW_TABLE_DELETE_UN_START})
    void unStartDeletesRefuseAProcessPastItsFirstStep(String action) throws EngineException {
        String key = key();
        EngineBpmService service = register(action);
        String id = record(service);
        // Handing the task on to user "2" moves the process past its first step.
        process(key, id, "2");
        assertThrows(EngineException.class, () -> run(service, map("", id)));
        // After the refusal the record is still saved and the process still waits at user "2"'s
        // task with this business key.
        assertNotNull(tables.rows(service.getEngineServerId()).get(id));
        assertEquals(id, todo("2", key).get("businessKey"));
    }
}
