/* Stand-in for the host platform (see stubs/ in the README): not part of the BPM module. */
package com.garnedor.hussar.engine.metadata.service;

import com.garnedor.hussar.engine.metadata.dto.EngineDataserviceConfigurationTableDto;
import com.garnedor.hussar.engine.metadata.exception.EngineException;
import com.garnedor.hussar.engine.metadata.model.MasterSlaveColumnDefinedVO;

public interface MetadataConfigService {

    Long saveSingleTableService(EngineDataserviceConfigurationTableDto tableDto) throws EngineException;

    Long saveMasterSlaveService(MasterSlaveColumnDefinedVO columnDefinedVO) throws EngineException;
}
