/*
 * Serves the ENGINE.FlowQuery action: it fetches one page of the current user's to-do tasks
 * through BpmChangeDsServiceImpl and reshapes them for the caller. visit delegates to
 * queryTodoTasks. That method reads paging values from params, calls queryToDoTaskList with the
 * current user id and database name, and turns each returned task into its own variable map with
 * the task object nested inside. The page of maps and the total count go into a page map, which is
 * wrapped in a result map. visit checks that map's status entry, throws EngineException on
 * failure, and otherwise returns the page map as the response data.
 */
package com.garnedor.hussar.engine.bpm.visitor.impl;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.garnedor.hussar.engine.bpm.model.EngineBpmService;
import com.garnedor.hussar.engine.bpm.service.impl.BpmChangeDsServiceImpl;
import com.garnedor.hussar.engine.bpm.util.BpmActionVisitorBeanUtil;
import com.garnedor.hussar.engine.bpm.util.GetSystemVariablesUtil;
import com.garnedor.hussar.engine.bpm.visitor.BpmActionVisitor;
import com.garnedor.hussar.engine.metadata.exception.EngineException;
import com.garnedor.hussar.engine.metadata.model.InvokeResponse;
import com.garnedor.hussar.platform.core.base.apiresult.ApiResponse;
import com.garnedor.hussar.platform.core.base.apiresult.ResultCode;
import com.garnedor.hussar.workflow.engine.bpm.taskmanage.vo.TaskManagerQueryVo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 查询所有待办任务（普通查询）
 *
 */
@Component("ENGINE.FlowQuery")
public class FlowTableQueryEngineActionVisitor implements BpmActionVisitor {

    @Autowired
    private BpmChangeDsServiceImpl changeDsService;
    private static final Logger logger = LoggerFactory.getLogger(FlowTableQueryEngineActionVisitor.class);

    /**
     * Builds a result map whose status entry and page map use keys supplied by
     * BpmActionVisitorBeanUtil. Any service exception is logged and rethrown as EngineException
     * with the original as cause. A non-success response code yields a map holding only the status
     * entry.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> queryTodoTasks(Map<String, Object> params) throws EngineException {
        Map<String, Object> returnMap = new HashMap<>();
        // Page number defaults to 1 and page size to 999 when their entries are absent, so a
        // request without paging gets at most the first 999 tasks. A present value must be an
        // Integer, because the cast unboxes it.
        Integer current = (params.get(BpmActionVisitorBeanUtil.case_("")) == null)  ? 1 : (int) params.get(BpmActionVisitorBeanUtil.case_(""));
        Integer size = (params.get(BpmActionVisitorBeanUtil.case_("")) == null) ? 999 : (int) params.get(BpmActionVisitorBeanUtil.case_(""));
        String userId = GetSystemVariablesUtil.currentUserId();
        ApiResponse apiResponse = null;
        try {
            // The database name and the current user id are both read at call time rather than
            // held in fields, and are passed to the service together with the paging values.
            String dbName = GetSystemVariablesUtil.getDBName();
            apiResponse = changeDsService.queryToDoTaskList(params, current, size, userId, dbName);
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new EngineException(e.getMessage(), e);
        }
        Map<String, Object> result = new HashMap<>();
        if (ResultCode.SUCCESS.getCode() == apiResponse.getCode()) {
            // On success the response data is treated as a MyBatis-Plus IPage of
            // TaskManagerQueryVo. Only the records of that page are reshaped, and the total count
            // is read from the same page further down.
            List<TaskManagerQueryVo> taskList = ((IPage<TaskManagerQueryVo>)apiResponse.getData()).getRecords();
            List<Object> taskListInfo = new ArrayList<>();
            for (int i = 0;i < taskList.size(); i++) {
                Map<String, Object> taskVariables = taskList.get(i).getVariables();
                // Three entries are removed from each task's variable map before it is returned,
                // so those variables never reach the caller.
                taskVariables.remove(BpmActionVisitorBeanUtil.case_(""));
                taskVariables.remove(BpmActionVisitorBeanUtil.case_(""));
                taskVariables.remove(BpmActionVisitorBeanUtil.case_(""));
                // Both variable fields of the task object are cleared before the object itself is
                // stored inside the variable map, so the nested task carries no variable data of
                // its own.
                taskList.get(i).setTaskVariables(null);
                taskList.get(i).setVariables(null);
                taskVariables.put(BpmActionVisitorBeanUtil.case_(""), taskList.get(i));
                taskListInfo.add(taskVariables);
            }
            // pagemap
            Map<String, Object> pageMap = new HashMap<>();
            // The page map holds a status entry, the list of reshaped task maps and the total from
            // the IPage. The total can exceed the list size when more pages exist, for example a
            // total of 1200 with the default size of 999.
            pageMap.put("", "");
            pageMap.put("", taskListInfo);
            pageMap.put(BpmActionVisitorBeanUtil.case_(""), ((IPage<TaskManagerQueryVo>)apiResponse.getData()).getTotal());
            returnMap.put("", "");
            returnMap.put(BpmActionVisitorBeanUtil.case_(""), pageMap);
            return returnMap;
        } else {
            returnMap.put("", "");
            return returnMap;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public InvokeResponse visit(EngineBpmService bpmService, Map<String, Object> params) throws EngineException {
        InvokeResponse response = new InvokeResponse();
        params = queryTodoTasks(params);
        // queryTodoTasks reports failure through a status entry of the returned map. When that
        // entry matches, the failure is logged and thrown; otherwise the page map is handed back
        // as the response data.
        if ("".equals(params.get(""))) {
            logger.error(BpmActionVisitorBeanUtil.case_(""));
            throw new EngineException(BpmActionVisitorBeanUtil.case_(""));
        }
        response.setSuccess(true);
        response.setData(params.get(BpmActionVisitorBeanUtil.case_("")));
        return response;
    }
}
