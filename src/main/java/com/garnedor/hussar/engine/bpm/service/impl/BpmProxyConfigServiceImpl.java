/*
 * Records which workflow action a configured service performs: for a given action and engine it
 * may first save a master-slave or single-table configuration through the engine's
 * MetadataConfigService, then inserts an EngineBpmService row linking the action, the engine's
 * invoke-service name, the resulting metadata id and the current tenant. The two public save
 * methods follow the same steps and differ only in the configuration type and the metadata save
 * call. The class annotation pins the data source to master, and each save returns the generated
 * key of the new row.
 */
package com.garnedor.hussar.engine.bpm.service.impl;

import com.garnedor.hussar.engine.bpm.constant.WorkFlowActionName;
import com.garnedor.hussar.engine.bpm.dao.EngineBpmServiceMapper;
import com.garnedor.hussar.engine.bpm.model.EngineBpmService;
import com.garnedor.hussar.engine.bpm.service.BpmProxyConfigService;
import com.garnedor.hussar.engine.bpm.util.GetSystemVariablesUtil;
import com.garnedor.hussar.engine.metadata.dto.EngineDataserviceConfigurationTableDto;
import com.garnedor.hussar.engine.metadata.enums.EngineNameEnum;
import com.garnedor.hussar.engine.metadata.exception.EngineException;
import com.garnedor.hussar.engine.metadata.model.MasterSlaveColumnDefinedVO;
import com.garnedor.hussar.engine.metadata.service.MetadataConfigService;
import com.garnedor.hussar.engine.metadata.util.EngineSpringUtil;
import com.garnedor.hussar.support.datasource.annotations.HussarDs;

import java.time.LocalDateTime;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * <p>
 * 工作流引擎代理配置服务类
 * </p>
 *
 */
@Component(value = "engine.workflow.BpmProxyConfigServiceImpl")
@HussarDs("master")
public class BpmProxyConfigServiceImpl implements BpmProxyConfigService {


    /**
     * Mapper for the workflow service table; used only for the insert in both save methods.
     */
    @Resource
    EngineBpmServiceMapper engineBpmServiceMapper;

    /**
     * @param engineName  引擎名称
     * @param serviceAction   流程操作
     * @param masterSlaveColumnDefinedVos  主子表配置需要保存的数据
     * @return engineBpmService.getId()返回新增数据对应id
     * @throws EngineException
     */
    @Override
    public Long saveMasterSlaveService(String serviceAction, EngineNameEnum engineName, MasterSlaveColumnDefinedVO masterSlaveColumnDefinedVos) throws EngineException {
        EngineBpmService engineBpmService = new EngineBpmService();
        // Runs before the row is built, so an EngineException from the metadata save stops this
        // call before anything is inserted.
        Long id = getMetadataConfigServiceForMS(serviceAction, engineName, masterSlaveColumnDefinedVos);
        // Cleared so MyBatis-Plus assigns the key under IdType.ASSIGN_ID during insert.
        engineBpmService.setId(null);
        engineBpmService.setServiceAction(serviceAction);
        // Stores the enum's invoke-service name, not the enum itself.
        engineBpmService.setEngineName(engineName.getInvokeService());
        engineBpmService.setEngineServerId(id);
        // 向流程服务表中加入租户id
        engineBpmService.setTenantId(GetSystemVariablesUtil.currentTenantId());
        // 向流程服务表中加入创建时间
        engineBpmService.setCreateTime(LocalDateTime.now());
        engineBpmServiceMapper.insert(engineBpmService);

        // Read after insert, once MyBatis-Plus has written the generated key back into the entity.
        return engineBpmService.getId();
    }

    /**
     *
     * @param serviceAction     流程操作
     * @param engineName engine名称
     * @param masterSlaveColumnDefinedVo    需要保存的数据
     * @return  返回id
     * @throws EngineException  抛出异常
     */
    private Long getMetadataConfigServiceForMS(String serviceAction, EngineNameEnum engineName, MasterSlaveColumnDefinedVO masterSlaveColumnDefinedVo) throws EngineException {
        //1. 调用engine-metadata存入方法
        MetadataConfigService metadataConfigService = (MetadataConfigService) EngineSpringUtil.getBean(engineName.getConfigService());
        // The config bean is looked up by the enum's bean name even when the save below is
        // skipped; id then stays null and is stored as a null engineServerId.
        Long id=null;
        // Seven actions need no metadata configuration: END_PROCESS, TASK_ENTRUST,
        // QUERY_NEXT_ASSIGNEE, FLOW_TABLE_UPDATE, TABLE_FLOW_START_AND_SUBMIT, FLOW_QUERY and
        // TASK_ENDORSEMENT. Example: "EndProcess" skips the save, while "FlowFormSubmit" saves and
        // returns the metadata id. A null serviceAction matches none and is saved. The same list
        // is repeated in getMetadataConfigService, so both must change together.
        if (!WorkFlowActionName.END_PROCESS.equals(serviceAction) && !WorkFlowActionName.TASK_ENTRUST.equals(serviceAction)
                && !WorkFlowActionName.QUERY_NEXT_ASSIGNEE.equals(serviceAction) && !WorkFlowActionName.FLOW_TABLE_UPDATE.equals(serviceAction)
                && !WorkFlowActionName.TABLE_FLOW_START_AND_SUBMIT.equals(serviceAction) && !WorkFlowActionName.FLOW_QUERY.equals(serviceAction)
                && !WorkFlowActionName.TASK_ENDORSEMENT.equals(serviceAction)) {
            id = metadataConfigService.saveMasterSlaveService(masterSlaveColumnDefinedVo);
        }
        return id;
    }

    /**
     * @param engineName   引擎名称
     * @param serviceAction   服务名称
     * @param engineDataServiceConfigurationTableDtos  数据库操作需要保存的数据
     * @return engineBpmService.getId()返回新增数据对应id
     * @throws EngineException
     */
    @Override
    public Long saveSingleTableService(String serviceAction, EngineNameEnum engineName, EngineDataserviceConfigurationTableDto engineDataServiceConfigurationTableDtos) throws EngineException {
        EngineBpmService engineBpmService = new EngineBpmService();
        // Same flow as saveMasterSlaveService, with a single-table configuration saved instead.
        Long id = getMetadataConfigService(serviceAction, engineName, engineDataServiceConfigurationTableDtos);
        engineBpmService.setId(null);
        engineBpmService.setServiceAction(serviceAction);
        engineBpmService.setEngineName(engineName.getInvokeService());
        engineBpmService.setEngineServerId(id);
        // 向流程服务表中加入租户id
        engineBpmService.setTenantId(GetSystemVariablesUtil.currentTenantId());
        // 向流程服务表中加入创建时间
        engineBpmService.setCreateTime(LocalDateTime.now());
        engineBpmServiceMapper.insert(engineBpmService);

        return engineBpmService.getId();
    }

    /**
     *
     * @param serviceAction     流程操作
     * @param engineName engine名称
     * @param engineDataServiceConfigurationTableDto    需要保存的数据
     * @return  返回id
     * @throws EngineException
     */
    private Long getMetadataConfigService(String serviceAction, EngineNameEnum engineName, EngineDataserviceConfigurationTableDto engineDataServiceConfigurationTableDto) throws EngineException {
        //1. 调用engine-metadata存入方法
        MetadataConfigService metadataConfigService = (MetadataConfigService) EngineSpringUtil.getBean(engineName.getConfigService());
        Long id=null;
        // Same seven-action exclusion as in getMetadataConfigServiceForMS.
        if (!WorkFlowActionName.END_PROCESS.equals(serviceAction) && !WorkFlowActionName.TASK_ENTRUST.equals(serviceAction)
                && !WorkFlowActionName.QUERY_NEXT_ASSIGNEE.equals(serviceAction) && !WorkFlowActionName.FLOW_TABLE_UPDATE.equals(serviceAction)
                && !WorkFlowActionName.TABLE_FLOW_START_AND_SUBMIT.equals(serviceAction) && !WorkFlowActionName.FLOW_QUERY.equals(serviceAction)
                && !WorkFlowActionName.TASK_ENDORSEMENT.equals(serviceAction)) {
            // The only step that differs from the master-slave helper.
            id = metadataConfigService.saveSingleTableService(engineDataServiceConfigurationTableDto);
        }
        return id;
    }




}
