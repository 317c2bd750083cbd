/*
 * Deletes form data and the matching process instances for the FlowFormDelete action. visit takes
 * an id string from the incoming map and builds a new map holding only "ids". It runs the metadata
 * engine method with that map, then has the workflow service delete process instances by business
 * key using the same ids. Any workflow failure, thrown or reported, ends in EngineException. On
 * success, the engine's response is returned.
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
 * <p>
 * 流程表单删除
 * </p>
 *
 */
@Component("ENGINE.FlowFormDelete")
public class FlowFormDeleteEngineActionVisitor implements BpmActionVisitor {


    /**
     * "ids" is read with a String cast, so the value visit stored is what reaches
     * deleteProcessInstanceByBusinessKey, along with the current database name.
     */
    private Map<String, String> deleteByIds(Map<String, Object> formData) throws EngineException {
        Map<String, String> map = new HashMap<>();
        String ids = (String) formData.get("ids");
        BpmResponseResult responseResult;
        try {
            responseResult =  changeDsService.deleteProcessInstanceByBusinessKey(ids, GetSystemVariablesUtil.getDBName());
        } catch (Exception e) {
            // Exceptions from the workflow call are logged and wrapped in EngineException, keeping
            // the cause.
            logger.error(e.getMessage());
            throw new EngineException(e.getMessage(), e);
        }

        // Only RESULT_CODE_SUCCESS is treated as success; every other code is reported as FALSE
        // with the workflow's message.
        if (WorkFlowActionName.RESULT_CODE_SUCCESS.equals(responseResult.getCode())) {
            map.put("code", WorkFlowActionName.RESULT_CODE_SUCCESS);
            map.put("message", "");
        } else {
            map.put("code", WorkFlowActionName.RESULT_CODE_FALSE);
            map.put("message", responseResult.getMsg());
        }
        return map;
    }

    private static final Logger logger = LoggerFactory.getLogger(FlowFormDeleteEngineActionVisitor.class);

    @Autowired
    private BpmChangeDsServiceImpl changeDsService;

    @Override
    @DSTransactional
    public InvokeResponse visit(EngineBpmService engineBpmService, Map<String, Object> formData) throws EngineException {
        MetadataInvokeService metadataInvokeService = (MetadataInvokeService) EngineSpringUtil.getBean(engineBpmService.getEngineName());

        // When the looked-up entry is null, ids falls back to an empty string rather than null.
        String ids = formData.get(BpmActionVisitorBeanUtil.transform("")) == null ? "" : formData.get(WorkFlowActionName.short_("")).toString();
        // Reassigning the parameter means the engine method and deleteByIds see only the "ids"
        // key; nothing else from the caller's map reaches them.
        formData = new HashMap<String, Object>();
        formData.put("ids",ids);

        InvokeResponse invokeResponse = metadataInvokeService.invokeMethod(formData, engineBpmService.getEngineServerId());

        // The workflow deletion runs after the engine method. A failure here is thrown out of this
        // @DSTransactional method rather than returned.
        Map<String, String> result = this.deleteByIds(formData);

        if (WorkFlowActionName.RESULT_CODE_FALSE.equals(result.get("code"))) {
            logger.error(result.get("message"));
            throw new EngineException(result.get("message"));
        }

        return invokeResponse;
    }
}
