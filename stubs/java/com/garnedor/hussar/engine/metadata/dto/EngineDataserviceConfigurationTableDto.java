/* Stand-in for the host platform (see stubs/ in the README): not part of the BPM module. */
package com.garnedor.hussar.engine.metadata.dto;

/** A single-table data-service configuration; the stand-in keeps it as it is. */
public class EngineDataserviceConfigurationTableDto {
}
