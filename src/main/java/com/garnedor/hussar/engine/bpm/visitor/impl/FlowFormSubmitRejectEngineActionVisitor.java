/*
 * Handles a reject submit. It first runs the metadata engine bean named by the engine service on
 * the form data, then sends the workflow task back through the BPM service's leap-completion call.
 * visit hands the metadata result to buildRejectParams as the business key. That method builds the
 * flow and variable maps, starts a process when no task id exists, performs the reject, and
 * returns a code/message map. visit throws an EngineException when that map carries the failure
 * code. Everything runs inside one @DSTransactional call.
 */
package com.garnedor.hussar.engine.bpm.visitor.impl;

import com.baomidou.dynamic.datasource.annotation.DSTransactional;
import com.garnedor.hussar.engine.bpm.constant.WorkFlowActionName;
import com.garnedor.hussar.engine.bpm.model.EngineBpmService;
import com.garnedor.hussar.engine.bpm.service.impl.BpmChangeDsServiceImpl;
import com.garnedor.hussar.engine.bpm.util.BpmActionVisitorBeanUtil;
import com.garnedor.hussar.engine.bpm.util.GetSystemVariablesUtil;
import com.garnedor.hussar.engine.bpm.visitor.BpmActionVisitor;
import com.garnedor.hussar.engine.metadata.exception.EngineException;
import com.garnedor.hussar.engine.metadata.model.InvokeResponse;
import com.garnedor.hussar.engine.metadata.service.MetadataInvokeService;
import com.garnedor.hussar.engine.metadata.util.EngineSpringUtil;
import com.garnedor.hussar.workflow.engine.response.BpmResponseResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 驳回方法
 * 先执行元数据操作，再调用流程驳回方法
 *
 */
@Component("ENGINE.FlowFormSubmitReject")
public class FlowFormSubmitRejectEngineActionVisitor implements BpmActionVisitor {

    /**
     * 流程数据源更改处理类
     */
    @Autowired
    private BpmChangeDsServiceImpl changeDsService;

    /**
     * Logs engine messages before they are rethrown as EngineException.
     */
    private static final Logger logger = LoggerFactory.getLogger(FlowFormSubmitRejectEngineActionVisitor.class);

    /**
     * 执行元数据操作并驳回流程
     *
     * @param engineBpmService 引擎实体类
     * @param paramsMap 参数
     * @return InvokeResponse
     * @exception EngineException 元数据及流程引擎执行异常
     */
    @Override
    @DSTransactional
    public InvokeResponse visit(EngineBpmService engineBpmService, Map<String, Object> paramsMap) throws EngineException {
        // The formData entry is cast to a Map and passed to the metadata service looked up by
        // engine name, on the engine's server id.
        InvokeResponse invokeResponse = ((MetadataInvokeService) EngineSpringUtil.getBean(engineBpmService.getEngineName())).invokeMethod((Map<String, Object>) paramsMap.get("formData"), engineBpmService.getEngineServerId());
        // The metadata response data as a string becomes the business key; null data gives an
        // empty key.
        Map<String, String> result = this.buildRejectParams(paramsMap, invokeResponse.getData() == null ? "" : invokeResponse.getData().toString());
        // Turns a failure code from the workflow step into an exception leaving the transactional
        // method; on success the metadata response is returned.
        if(WorkFlowActionName.RESULT_CODE_FALSE.equals(result.get("code"))) {
            logger.error(result.get("message"));
            throw new EngineException(result.get("message"));
        }
        return invokeResponse;
    }

    /**
     * 构造流程驳回参数并驳回
     *
     * @param paramsMap 参数
     * @param businessKey 业务主键
     * @return map
     * @exception EngineException 失败返回信息
     */
    private Map<String, String> buildRejectParams(Map<String, Object> paramsMap, String businessKey) throws EngineException {
        // Result map with only code and message, read by visit.
        Map<String, String> resultMap = new HashMap<>(16);
        // A missing taskId becomes empty, which selects the start-process path below; a missing
        // comment is sent as empty.
        String taskId = paramsMap.get("taskId") == null ? "" : paramsMap.get("taskId").toString();
        String comment = paramsMap.get("comment") == null ? "" : paramsMap.get("comment").toString();
        Map<String, Object> variables = new HashMap<>(16);
        Map<String, String> flowSelectList = new HashMap<>(16);
        // Without flowSelect, the participant selection is keyed by a case_ value. With it, the
        // flow id maps to the participants and is also stored as a variable under a short_ key.
        if(paramsMap.get("flowSelect") == null) {
            flowSelectList.put(BpmActionVisitorBeanUtil.case_(""), (String) paramsMap.get("participantSelect"));
        } else {
            flowSelectList.put((String) paramsMap.get("flowSelect"), (String) paramsMap.get("participantSelect"));
            variables.put(WorkFlowActionName.short_(""), paramsMap.get("flowSelect"));
        }
        // Each selected branch adds its flowSelect id to the flow map. The ids are joined with a
        // case_ separator into a single variable, so branches A and B become one string.
        if(paramsMap.get("selectBranches") != null) {
            List<String> keys = new ArrayList<>();
            // Assumes selectBranches is a list of string maps; another shape fails on the cast.
            for (Map<String, String> item : (List<Map<String, String>> )paramsMap.get("selectBranches")) {
                flowSelectList.put(item.get("flowSelect"), item.get(BpmActionVisitorBeanUtil.case_("")));
                keys.add(item.get("flowSelect"));
            }
            String branchs = String.join(BpmActionVisitorBeanUtil.case_(""), keys);
            variables.put(WorkFlowActionName.short_(""), branchs);
        }
        // An optional request entry is copied into the variables only when present.
        if(paramsMap.get(WorkFlowActionName.short_("")) != null) {
            variables.put(BpmActionVisitorBeanUtil.case_(""), paramsMap.get(WorkFlowActionName.short_("")));
            variables.put(BpmActionVisitorBeanUtil.case_(""), paramsMap.get(WorkFlowActionName.short_("")));
        }
        // The definition key matters only when no task exists and a process must be started.
        String key = paramsMap.get("processDefinitionKey") == null ? "" : paramsMap.get("processDefinitionKey").toString();
        // 获取登录用户
        String currentUserId = GetSystemVariablesUtil.currentUserId();
        // With no task id, a process is started by definition key, business key and current user
        // on the current database, and its first task is the one rejected.
        if("".equals(taskId)) {
            BpmResponseResult startResult;
            try {
                // 开始流程
                String dbName = GetSystemVariablesUtil.getDBName();
                startResult = changeDsService.startProcessInstanceByKey(key, businessKey, currentUserId, dbName);
            } catch (Exception e) {
                // Engine exceptions are logged by message and rethrown with the cause attached.
                logger.error(e.getMessage());
                throw new EngineException(e.getMessage(), e);
            }
            // A failed start returns the failure map at once, without attempting the reject.
            if (!WorkFlowActionName.RESULT_CODE_SUCCESS.equals(startResult.getCode())) {
                resultMap.put("code", WorkFlowActionName.RESULT_CODE_FALSE);
                resultMap.put("message", startResult.getMsg());
                return resultMap;
            }
            // 新流程的首个任务id
            taskId = (String) startResult.getResult().getJSONObject(0).get("taskId");
        }
        BpmResponseResult responseResult;
        try {
            // 使用当前用户驳回任务
            String dbName = GetSystemVariablesUtil.getDBName();
            // Uses completeLeapTask instead of the plain completion call, with the same flow map,
            // variables, user and database.
            responseResult = changeDsService.completeLeapTask(taskId, comment, flowSelectList, variables, currentUserId, dbName);
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new EngineException(e.getMessage(), e);
        }
        // Maps the engine's code to this class's success or failure code, keeping the message only
        // on failure.
        if(WorkFlowActionName.RESULT_CODE_SUCCESS.equals(responseResult.getCode())) {
            resultMap.put("code", WorkFlowActionName.RESULT_CODE_SUCCESS);
            resultMap.put("message", "");
        } else {
            resultMap.put("code", WorkFlowActionName.RESULT_CODE_FALSE);
            resultMap.put("message", responseResult.getMsg());
        }
        return resultMap;
    }
}
