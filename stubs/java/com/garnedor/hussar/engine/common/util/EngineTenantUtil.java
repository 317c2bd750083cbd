/* Stand-in for the host platform (see stubs/ in the README): not part of the BPM module. */
package com.garnedor.hussar.engine.common.util;

import com.garnedor.hussar.formdesign.datasource.FormDesignDataSource;

/** The logged-in user and tenant, as the host example or a test sets them. */
public class EngineTenantUtil {

    private static final FormDesignDataSource MASTER = new FormDesignDataSource("master");

    private static Long userId;

    private static String tenantId;

    private EngineTenantUtil() {
    }

    public static Long getUserId() {
        return userId;
    }

    public static void setUserId(Long id) {
        userId = id;
    }

    public static String getTenantId() {
        return tenantId;
    }

    public static void setTenantId(String id) {
        tenantId = id;
    }

    public static FormDesignDataSource getDefaultDataSource() {
        return MASTER;
    }

    public static FormDesignDataSource getDataSourceByTenantId(String id) {
        return MASTER;
    }
}
