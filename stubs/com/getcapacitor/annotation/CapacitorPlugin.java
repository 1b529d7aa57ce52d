// Stand-in for Capacitor's bridge (see README).
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Names a plugin for the page. */
@Retention(RetentionPolicy.RUNTIME)
public @interface CapacitorPlugin {
    /**
     * Unlike Capacitor's, name has no default here, so every use must set it.
     */
    String name();
}
