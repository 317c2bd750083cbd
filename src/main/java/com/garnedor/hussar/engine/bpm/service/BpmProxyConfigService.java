package com.garnedor.hussar.engine.bpm.service;

import com.garnedor.hussar.engine.metadata.dto.EngineDataserviceConfigurationTableDto;
import com.garnedor.hussar.engine.metadata.enums.EngineNameEnum;
import com.garnedor.hussar.engine.metadata.exception.EngineException;
import com.garnedor.hussar.engine.metadata.model.MasterSlaveColumnDefinedVO;

public interface BpmProxyConfigService {

    /**
     * 保存单表数据服务
    *  @param serviceAction  调用引擎action
       @param engineNameEnum 引擎枚举信息
       @param tableDto 表数据源配置数据
    * @return
     * @throws EngineException
     */
    Long saveSingleTableService(String serviceAction, EngineNameEnum engineNameEnum, EngineDataserviceConfigurationTableDto tableDto) throws EngineException;

    /**
     *  保存主子表数据服务
    * @param serviceAction  调用引擎action
       @param engineNameEnum 引擎枚举信息
       @param columnDefinedVO 主子表数据源配置数据
    * @return
     * @throws EngineException
     */
    Long saveMasterSlaveService(String serviceAction, EngineNameEnum engineNameEnum, MasterSlaveColumnDefinedVO columnDefinedVO) throws EngineException;
}
