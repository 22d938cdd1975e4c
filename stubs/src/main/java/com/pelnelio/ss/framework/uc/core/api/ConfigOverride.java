// Stand-in for the host platform: a configuration value a project sets (name, value) for any config file.
package com.pelnelio.ss.framework.uc.core.api;

public record ConfigOverride(String name, String value) {

    public static ConfigOverride createForAnyFile(String name, String value) {
        return new ConfigOverride(name, value);
    }
}
