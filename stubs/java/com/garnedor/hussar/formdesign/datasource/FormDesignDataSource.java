/* Stand-in for the host platform (see stubs/ in the README): not part of the BPM module. */
package com.garnedor.hussar.formdesign.datasource;

public class FormDesignDataSource {

    private final String dbName;

    public FormDesignDataSource(String dbName) {
        this.dbName = dbName;
    }

    public String getDbName() {
        return dbName;
    }
}
