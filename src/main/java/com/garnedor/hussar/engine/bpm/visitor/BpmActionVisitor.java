/*
 * Declares one visit callback that runs an engine BPM service with a parameter map, returning an
 * InvokeResponse or throwing EngineException.
 */
package com.garnedor.hussar.engine.bpm.visitor;

import com.garnedor.hussar.engine.bpm.model.EngineBpmService;
import com.garnedor.hussar.engine.metadata.exception.EngineException;
import com.garnedor.hussar.engine.metadata.model.InvokeResponse;

import java.util.Map;

public interface BpmActionVisitor {
  InvokeResponse visit(EngineBpmService engineBpmService,
      Map<String, Object> params) throws EngineException;
}
