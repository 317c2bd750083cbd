/* Stand-in for the host platform (see stubs/ in the README): not part of the BPM module. */
package com.garnedor.hussar.platform.core.base.entity;

import java.io.Serializable;
import java.time.LocalDateTime;

public class HussarBaseEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private LocalDateTime createTime;

    public void setCreateTime(LocalDateTime createTime) {
        this.createTime = createTime;
    }
}
