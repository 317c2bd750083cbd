/*
 * Deletes a batch of records together with their workflow processes. visit reads the ids string,
 * passes it alone to the metadata service bean named by the engine, and then gives the same ids to
 * deleteBatch. deleteBatch asks the data-source-switching BPM service to delete process instances
 * by that list of business keys. A failure code from that step becomes an EngineException inside
 * the @DSTransactional call; otherwise the metadata response is returned.
 */
package com.garnedor.hussar.engine.bpm.visitor.impl;

import com.baomidou.dynamic.datasource.annotation.DSTransactional;
import com.garnedor.hussar.engine.bpm.constant.WorkFlowActionName;
import com.garnedor.hussar.engine.bpm.model.EngineBpmService;
import com.garnedor.hussar.engine.bpm.service.impl.BpmChangeDsServiceImpl;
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
 * 批量删除流程
 *
 */
@Component("ENGINE.FlowTableDeleteBatch")
public class FlowTableDeleteBatchEngineActionVisitor implements BpmActionVisitor {

    /**
     * 流程数据源更改处理类
     */
    @Autowired
    private BpmChangeDsServiceImpl changeDsService;

    /**
     * 批量删除元数据及流程
     *
     * @param engineBpmService 引擎实体类
     * @param paramsMap 参数
     * @return InvokeResponse
     * @exception EngineException 元数据及流程引擎执行异常
     */
    @Override
    @DSTransactional
    public InvokeResponse visit(EngineBpmService engineBpmService, Map<String, Object> paramsMap) throws EngineException {
        // The metadata service is looked up by the engine name on each call.
        MetadataInvokeService metadataInvokeService = (MetadataInvokeService) EngineSpringUtil.getBean(engineBpmService.getEngineName());
        // A missing ids value becomes an empty string, which is still forwarded to both deletions.
        String ids = paramsMap.get("ids") == null ? "" : paramsMap.get("ids").toString();
        Map<String, Object> invokeParams = new HashMap<>(16);
        // Only ids is forwarded to the metadata call; every other request parameter is dropped.
        invokeParams.put("ids", ids);
        InvokeResponse invokeResponse = metadataInvokeService.invokeMethod(invokeParams, engineBpmService.getEngineServerId());
        // The same ids string serves as the list of business keys whose process instances are
        // removed, after the metadata deletion has run.
        Map<String, String> flowResult = deleteBatch(invokeParams);
        // A failed process deletion is thrown so it leaves the transactional method instead of
        // being returned.
        if(WorkFlowActionName.RESULT_CODE_FALSE.equals(flowResult.get("code"))) {
            logger.error(flowResult.get("message"));
            throw new EngineException(flowResult.get("message"));
        }
        return invokeResponse;
    }

    /**
     * 按业务主键批量删除流程
     *
     * @param paramsMap 流程参数
     * @return map
     * @exception EngineException 调用引擎后台方法异常
     */
    private Map<String, String> deleteBatch(Map<String, Object> paramsMap) throws EngineException {
        // Reports only a code and a message, which visit checks.
        Map<String, String> resultMap = new HashMap<>(16);
        // The cast holds because visit always puts a String under ids.
        String ids = (String) paramsMap.get("ids");
        BpmResponseResult deleteResult;
        try {
            // 删除流程
            String dbName = GetSystemVariablesUtil.getDBName();
            // The whole ids string goes to the list-based delete on the current database; how it
            // is split is left to the service.
            deleteResult = changeDsService.deleteProcessInstanceByBusinessKeyList(ids, dbName);
        } catch (Exception e) {
            // Exceptions are logged by message and rethrown as EngineException with the cause.
            logger.error(e.getMessage());
            throw new EngineException(e.getMessage(), e);
        }
        // Maps the engine code to success or failure, keeping the engine message only on failure.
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
    private static final Logger logger = LoggerFactory.getLogger(FlowTableDeleteBatchEngineActionVisitor.class);
}
