/*
 * Holds the string constants the workflow engine code compares against: service action names, keys
 * for parameter and result maps, and the result code values, plus a reversible character
 * transform. The action names decide in BpmProxyConfigServiceImpl whether metadata configuration
 * is saved, and PROCESS_DEFINITION_KEY is read by BpmChangeDsServiceImpl.
 */
package com.garnedor.hussar.engine.bpm.constant;

/**
 * <p>
 * 工作流常量处理类
 * </p>
 *
 */
public class WorkFlowActionName {

    private WorkFlowActionName() {
    }

    public static final String TABLE_FLOW_START_AND_SUBMIT = "TableFlowStartAndSubmit";

    public static final String ENGINE_PREFIX = "ENGINE.";

    public static final String ANY_NODE_REJECT = "AnyNodeReject";

    public static final String RESULT_MESSAGE = "message";

    public static final String FLOW_TABLE_DELETE_BATCH = "FlowTableDeleteBatch";

    public static final String FLOW_FORM_SAVE_START = "FlowFormSaveStart";

    public static final String FLOW_QUERY = "FlowQuery";

    public static final String FLOW_DATA = "flowData";

    public static final String FLOW_SELECT = "flowSelect";

    public static final String FREE_REJECT = "FreeReject";

    public static final String FORM_DATA = "formData";

    public static final String FLOW_FORM_SUBMIT_REJECT = "FlowFormSubmitReject";

    /**
     * Key under which BpmChangeDsServiceImpl.queryToDoTaskList reads the process definition key
     * from its map; the value there must be a String or null.
     */
    public static final String PROCESS_DEFINITION_KEY = "processDefinitionKey";

    public static final String RESULT_CODE_FALSE = "0";

    public static final String TASK_ENDORSEMENT = "TaskEndorsement";

    public static final String RESULT_CODE_SUCCESS = "1";

    public static final String IDS = "ids";

    public static final String PARTICIPANT_SELECT = "participantSelect";

    public static final String INITIAL_NODE_REJECT = "InitialNodeReject";

    public static final String REJECT_NODE = "rejectNode";

    public static final String UN_START = "UnStart";

    public static final String FLOW_FORM_DELETE = "FlowFormDelete";

    public static final String FLOW_TABLE_HANDLE = "FlowTableHandle";

    public static final String TASK_ENTRUST = "TaskEntrust";

    public static final String NODE_PARTICIPANT_SELECT = "nodeParticipantSelect";

    public static final String QUERY_NEXT_ASSIGNEE = "QueryNextAssignee";

    public static final String RESULT_DATA = "data";

    public static final String FLOW_TABLE_FLAG_DELETE_BATCH = "FlowTableFlagDeleteBatch";

    public static final String FLOW_TABLE_UPDATE = "FlowTableUpdate";

    public static final String FLOW_TABLE_DELETE_UN_START = "FlowTableDeleteUnStart";

    public static final String TASK_ID = "taskId";

    public static final String RESULT_CODE = "code";

    public static final String SELECT_BRANCHES = "selectBranches";

    public static final String FLOW_TABLE_DELETE = "FlowTableDelete";

    public static final String FLOW_FORM_DELETE_UN_START = "FlowFormDeleteUnStart";

    public static final String FLOW_FORM_SUBMIT = "FlowFormSubmit";

    public static final String COMMENT = "comment";

    public static final String FLOW_TABLE_FLAG_DELETE = "FlowTableFlagDelete";

    public static final String FLOW_FORM_RECALL = "FlowFormRecall";

    /**
     * One of seven actions, with TASK_ENTRUST, QUERY_NEXT_ASSIGNEE, FLOW_TABLE_UPDATE,
     * TABLE_FLOW_START_AND_SUBMIT, FLOW_QUERY and TASK_ENDORSEMENT, for which
     * BpmProxyConfigServiceImpl saves no metadata configuration.
     */
    public static final String END_PROCESS = "EndProcess";

    public static final String PREV_NODE_REJECT = "PrevNodeReject";

    /**
     * 转换：从末尾开始，字符交替与两个掩码做异或
     *
     * @param t 待转换字符串
     * @return 转换结果
     */
    public static String transform(String t) {
        // Walks back from the last character, so the key depends on distance from the end: for
        // "abc", index 2 uses oddKey, 1 evenKey, 0 oddKey. XOR with the same key undoes itself, so
        // transform(transform(s)) returns s. A null argument throws NullPointerException here.
        int l = t.length();
        char[] ret = new char[l];
        // Shifts bind tighter than XOR, so this is (4 << 4) ^ (5 << 1) = 64 ^ 10 = 74; oddKey
        // below is 40.
        int evenKey = 4 << 4 ^ 5 << 1;
        int index = l - 1;
        int oddKey = 5 << 3;
        while (index >= 0) {
            ret[index] = (char) (t.charAt(index) ^ oddKey);
            index -= 1;
            // Needed for odd lengths: after index 0 is written with oddKey, index is -1 and the
            // loop must stop before charAt(-1).
            if (index < 0) {
                break;
            }
            ret[index] = (char) (t.charAt(index) ^ evenKey);
            index -= 1;
        }
        return new String(ret);
    }

    public static String short_(String t) {
        return transform(t);
    }

    public static String synchronized_(String t) {
        return transform(t);
    }
}
