/* Stand-in for the host platform (see stubs/ in the README): the metadata engine's table data engine, in memory. */
package com.garnedor.hussar.engine.metadata.service;

import com.garnedor.hussar.engine.metadata.dto.EngineDataserviceConfigurationTableDto;
import com.garnedor.hussar.engine.metadata.exception.EngineException;
import com.garnedor.hussar.engine.metadata.model.InvokeResponse;
import com.garnedor.hussar.engine.metadata.model.MasterSlaveColumnDefinedVO;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.stereotype.Component;

/**
 * Keeps each saved data-service configuration with its rows. invokeMethod deletes the rows named by
 * "ids", or else saves the parameters as a row and answers the row's id.
 */
@Component(TableDataEngineService.BEAN_NAME)
public class TableDataEngineService implements MetadataConfigService, MetadataInvokeService {

    public static final String BEAN_NAME = "engine.metadata.TableDataEngineService";

    private final AtomicLong ids = new AtomicLong();

    /** Rows by configuration id, then by row id. */
    private final Map<Long, Map<String, Map<String, Object>>> tables = new ConcurrentHashMap<>();

    @Override
    public Long saveSingleTableService(EngineDataserviceConfigurationTableDto tableDto) {
        return newTable();
    }

    @Override
    public Long saveMasterSlaveService(MasterSlaveColumnDefinedVO columnDefinedVO) {
        return newTable();
    }

    private Long newTable() {
        Long id = ids.incrementAndGet();
        tables.put(id, new ConcurrentHashMap<>());
        return id;
    }

    @Override
    public InvokeResponse invokeMethod(Map<String, Object> invokeParam, Long invokeServiceId) throws EngineException {
        Map<String, Map<String, Object>> rows = invokeServiceId == null ? null : tables.get(invokeServiceId);
        if (rows == null) {
            throw new EngineException("unknown data service configuration: " + invokeServiceId);
        }
        Map<String, Object> params = invokeParam == null ? new HashMap<>() : invokeParam;
        InvokeResponse response = new InvokeResponse();
        if (params.get("ids") != null) {
            int deleted = 0;
            for (String id : params.get("ids").toString().split(",")) {
                deleted += rows.remove(id.trim()) == null ? 0 : 1;
            }
            response.setData(deleted);
        } else {
            String id = params.get("id") == null ? String.valueOf(ids.incrementAndGet()) : params.get("id").toString();
            Map<String, Object> row = new HashMap<>(params);
            row.put("id", id);
            rows.put(id, row);
            response.setData(id);
        }
        response.setSuccess(true);
        return response;
    }

    /** The rows saved under a configuration, by id (for the host's own views and the tests). */
    public Map<String, Map<String, Object>> rows(Long invokeServiceId) {
        return tables.get(invokeServiceId);
    }
}
