/* Stand-in for the host platform (see stubs/ in the README): not part of the BPM module. */
package com.garnedor.hussar.engine.metadata.service;

import com.garnedor.hussar.engine.metadata.exception.EngineException;
import com.garnedor.hussar.engine.metadata.model.InvokeResponse;

import java.util.Map;

public interface MetadataInvokeService {

    InvokeResponse invokeMethod(Map<String, Object> invokeParam, Long invokeServiceId) throws EngineException;
}
