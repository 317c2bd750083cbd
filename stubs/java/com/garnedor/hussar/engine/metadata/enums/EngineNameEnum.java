/* Stand-in for the host platform (see stubs/ in the README): not part of the BPM module. */
package com.garnedor.hussar.engine.metadata.enums;

import com.garnedor.hussar.engine.metadata.service.TableDataEngineService;

public enum EngineNameEnum {

    /** The table data engine: one bean that saves configurations and invokes them. */
    TABLE_DATA(TableDataEngineService.BEAN_NAME);

    private final String beanName;

    EngineNameEnum(String beanName) {
        this.beanName = beanName;
    }

    public String getInvokeService() {
        return beanName;
    }

    public String getConfigService() {
        return beanName;
    }
}
