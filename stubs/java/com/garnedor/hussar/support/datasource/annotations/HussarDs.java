/* Stand-in for the host platform (see stubs/ in the README): not part of the BPM module. */
package com.garnedor.hussar.support.datasource.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names the datasource a call runs on; the host's datasource switch is not rebuilt, so nothing reads it. */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface HussarDs {

    String value();
}
