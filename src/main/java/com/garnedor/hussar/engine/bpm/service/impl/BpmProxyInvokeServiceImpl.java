/*
 * Runs a configured workflow action: it finds the EngineBpmService row matching the requested
 * service id and the current tenant, picks the BpmActionVisitor registered for that row's action,
 * and lets the row dispatch to it with the caller's parameters. The Long overload converts the id
 * to a string and delegates to the String version.
 */
package com.garnedor.hussar.engine.bpm.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.garnedor.hussar.engine.bpm.dao.EngineBpmServiceMapper;
import com.garnedor.hussar.engine.bpm.model.EngineBpmService;
import com.garnedor.hussar.engine.bpm.util.BpmActionVisitorBeanUtil;
import com.garnedor.hussar.engine.bpm.util.GetSystemVariablesUtil;
import com.garnedor.hussar.engine.bpm.visitor.BpmActionVisitor;
import com.garnedor.hussar.engine.metadata.exception.EngineException;
import com.garnedor.hussar.engine.metadata.model.InvokeResponse;
import com.garnedor.hussar.engine.metadata.service.MetadataInvokeService;
import com.garnedor.hussar.support.datasource.annotations.HussarDs;

import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * <p>
 * 工作流引擎代理调用服务实现类
 * </p>
 *
 */
@Component(value = "engine.workflow.BpmProxyInvokeServiceImpl")
@HussarDs("master")
public class BpmProxyInvokeServiceImpl implements MetadataInvokeService {
    private static final Logger logger = LoggerFactory.getLogger(BpmProxyInvokeServiceImpl.class);

    @Resource
    EngineBpmServiceMapper engineBpmServiceMapper;

    public InvokeResponse invokeMethod(Map<String, Object> invokeParam, String invokeServiceId) throws EngineException {
        InvokeResponse response = new InvokeResponse();
        EngineBpmService engineBpmService;
        QueryWrapper<EngineBpmService> wrapper = new QueryWrapper<>();
        wrapper.eq(BpmActionVisitorBeanUtil.case_(""), invokeServiceId);
        wrapper.eq(BpmActionVisitorBeanUtil.case_(""), GetSystemVariablesUtil.currentTenantId());
        // A missing row is raised to the caller as an EngineException, unlike a missing visitor
        // below.
        if (engineBpmServiceMapper.selectOne(wrapper) == null) {
            logger.error(BpmActionVisitorBeanUtil.case_(""));
            throw new EngineException(BpmActionVisitorBeanUtil.case_(""));
        }
        // Second query with the same wrapper; the row it returns is the one used from here on.
        engineBpmService = engineBpmServiceMapper.selectOne(wrapper);
        String serviceAction = engineBpmService.getServiceAction();
        BpmActionVisitor bpmVisitor;
        try {
            // If no visitor exists for serviceAction, the error is logged and an empty
            // InvokeResponse is returned instead of throwing.
            bpmVisitor = BpmActionVisitorBeanUtil.getBpmVisitor(serviceAction);
        } catch (EngineException e) {
            logger.error(BpmActionVisitorBeanUtil.case_(""), serviceAction, e);
            return response;
        }
        return engineBpmService.accept(bpmVisitor, invokeParam);
    }

    @Override
    public InvokeResponse invokeMethod(Map<String, Object> invokeParam, Long invokeServiceId) throws EngineException {
        // A null id stays null rather than becoming the text "null".
        return invokeMethod(invokeParam, invokeServiceId == null ? null : String.valueOf(invokeServiceId));
    }


}
