/* Stand-in for the host platform (see stubs/ in the README): not part of the BPM module. */
package com.garnedor.hussar.workflow.engine.bpm.taskmanage.vo;

import java.util.Map;

public class TaskManagerQueryVo {

    private Map<String, Object> variables;

    private Map<String, Object> taskVariables;

    public Map<String, Object> getVariables() {
        return variables;
    }

    public void setVariables(Map<String, Object> variables) {
        this.variables = variables;
    }

    public void setTaskVariables(Map<String, Object> taskVariables) {
        this.taskVariables = taskVariables;
    }
}
