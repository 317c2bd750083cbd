/*
 * Exposes the current user and tenant ids from EngineTenantUtil, plus database names read from a
 * given tenant's data source or the default one.
 */
package com.garnedor.hussar.engine.bpm.util;

import com.garnedor.hussar.engine.common.util.EngineTenantUtil;
import com.garnedor.hussar.formdesign.datasource.FormDesignDataSource;

import java.util.Optional;

public class GetSystemVariablesUtil {

  public static String currentUserId() {
    return EngineTenantUtil.getUserId().toString();
  }

  public static String currentTenantId() {
    return EngineTenantUtil.getTenantId();
  }

  /**
   * Yields an empty string, never null, when no data source is found or its name is null.
   */
  public static String getDBNameByTenantId(String tenantId) {
    return Optional.ofNullable(EngineTenantUtil.getDataSourceByTenantId(tenantId))
            .map(FormDesignDataSource::getDbName)
            .orElse("");
  }

  public static String getDBName() {
    return Optional.ofNullable(EngineTenantUtil.getDefaultDataSource())
            .map(FormDesignDataSource::getDbName)
            .orElse("");
  }
}
