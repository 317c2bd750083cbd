/*
 * Deletes a record only after checking its workflow status. visit first asks the
 * data-source-switching BPM service to validate the business key, then branches on the status in
 * the first result element. Status "1" deletes the metadata and then the process instance. Status
 * "0" deletes only the metadata. A status matching the short_ value, or any status not matched
 * above, throws an EngineException. invokeService runs the metadata bean named by the engine, and
 * deleteUnStarted removes the process instance and reports a code/message map. Everything runs
 * inside one @DSTransactional call.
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

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 删除未启动流程
 * 删除前校验流程状态：1 未启动，0 流程不存在，其余状态不能删除
 *
 */
@Component("ENGINE.FlowTableDeleteUnStart")
public class FlowTableDeleteUnStartEngineActionVisitor implements BpmActionVisitor {

    /**
     * 流程数据源更改处理类
     */
    @Autowired
    private BpmChangeDsServiceImpl changeDsService;

    /**
     * 校验流程状态后删除元数据及流程
     *
     * @param engineBpmService 引擎实体类
     * @param paramsMap 参数
     * @return InvokeResponse
     * @exception EngineException 元数据及流程引擎执行异常
     */
    @Override
    @DSTransactional
    public InvokeResponse visit(EngineBpmService engineBpmService, Map<String, Object> paramsMap) throws EngineException {
        // A blank response is the default and is replaced in both branches that delete metadata;
        // every other branch throws before returning.
        InvokeResponse invokeResponse = new InvokeResponse();
        // An absent id yields an empty ids string, which is still sent to validation.
        String ids = paramsMap.get(WorkFlowActionName.short_("")) == null ? "" : paramsMap.get(BpmActionVisitorBeanUtil.case_("")).toString();
        Map<String, Object> invokeParams = new HashMap<>(16);
        // Both the metadata call and deleteUnStarted read the id from this ids entry.
        invokeParams.put("ids", ids);
        BpmResponseResult responseResult;
        try {
            // 校验流程状态
            String dbName = GetSystemVariablesUtil.getDBName();
            // Validation runs before any deletion, so a rejected record is left untouched.
            responseResult = changeDsService.validateDeleteByBusinessKey(ids, dbName);
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new EngineException(e.getMessage(), e);
        }
        // If the validation call itself fails, the method throws before any branch runs.
        if (!WorkFlowActionName.RESULT_CODE_SUCCESS.equals(responseResult.getCode())) {
            logger.error(BpmActionVisitorBeanUtil.case_(""));
            throw new EngineException(WorkFlowActionName.short_(""));
        }
        // The status is taken from the first element of the result; a null element becomes an
        // empty string and reaches the final else unless it matches an earlier branch.
        String status = responseResult.getResult().get(0) == null ? "" : responseResult.getResult().get(0).toString();
        Map<String, String> deleteResult;
        // Status "1": the metadata is deleted first, then the process instance with the same
        // business key.
        if ("1".equals(status)) {
            // 未启动流程则删除元数据及流程
            invokeResponse = this.invokeService(engineBpmService, invokeParams);
            deleteResult = this.deleteUnStarted(invokeParams);
            // A failed process deletion throws, so the error leaves the transactional method after
            // the metadata call.
            if(WorkFlowActionName.RESULT_CODE_FALSE.equals(deleteResult.get("code"))) {
                logger.error(deleteResult.get("message"));
                throw new EngineException(deleteResult.get("message"));
            }
        } else if (WorkFlowActionName.short_("").equals(status)) {
            // 该状态下不允许删除
            logger.error(responseResult.getMsg());
            // Status matching the short_ value: deletion is refused with the engine's own message.
            throw new EngineException(responseResult.getMsg());
        } else if ("0".equals(status)) {
            // 流程不存在直接删除元数据
            invokeResponse = this.invokeService(engineBpmService, invokeParams);
        } else {
            // Any status not matched above is rejected.
            logger.error(BpmActionVisitorBeanUtil.case_(""));
            throw new EngineException(WorkFlowActionName.short_(""));
        }
        return invokeResponse;
    }

    /**
     * 调用引擎元数据服务
     *
     * @param engineBpmService 引擎
     * @param invokeParams 参数
     * @return InvokeResponse
     * @exception EngineException 业务异常
     */
    private InvokeResponse invokeService(EngineBpmService engineBpmService, Map<String, Object> invokeParams) throws EngineException {
        // Resolves the metadata service by engine name and runs it with the ids map on the
        // engine's server id.
        MetadataInvokeService metadataInvokeService = (MetadataInvokeService) EngineSpringUtil.getBean(engineBpmService.getEngineName());
        return metadataInvokeService.invokeMethod(invokeParams, engineBpmService.getEngineServerId());
    }

    /**
     * 删除未启动流程
     *
     * @param paramsMap 删除流程参数
     * @return Map
     * @exception EngineException 业务异常
     */
    private Map<String, String> deleteUnStarted(Map<String, Object> paramsMap) throws EngineException {
        // Reports only a code and a message, which visit checks.
        Map<String, String> resultMap = new HashMap<>(16);
        // The cast holds because visit always stores a String under ids.
        String ids = (String) paramsMap.get("ids");
        BpmResponseResult deleteResult;
        try {
            // Removes the process instance for the business key on the current database;
            // exceptions are logged and rethrown as EngineException.
            String dbName = GetSystemVariablesUtil.getDBName();
            deleteResult = changeDsService.deleteProcessInstanceByBusinessKey(ids, dbName);
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new EngineException(e.getMessage(), e);
        }
        // Maps the engine code to success or failure, keeping the message only on failure.
        if(WorkFlowActionName.RESULT_CODE_SUCCESS.equals(deleteResult.getCode())) {
            resultMap.put("code", WorkFlowActionName.RESULT_CODE_SUCCESS);
            resultMap.put("message", "");
        } else {
            resultMap.put("code", WorkFlowActionName.RESULT_CODE_FALSE);
            resultMap.put("message", deleteResult.getMsg());
        }
        return resultMap;
    }

    /**
     * 日志记录
     */
    private static final Logger logger = LoggerFactory.getLogger(FlowTableDeleteUnStartEngineActionVisitor.class);
}
