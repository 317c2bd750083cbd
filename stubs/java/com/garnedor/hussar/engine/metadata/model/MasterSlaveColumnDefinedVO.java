/* Stand-in for the host platform (see stubs/ in the README): not part of the BPM module. */
package com.garnedor.hussar.engine.metadata.model;

/** A master-slave data-service configuration; the stand-in keeps it as it is. */
public class MasterSlaveColumnDefinedVO {
}
