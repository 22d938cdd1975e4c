// Stand-in for the host platform: a Python validation script (or library) of a component, and its name.
package com.pelnelio.ss.framework.uc.core.api.comp;

import java.nio.file.Path;

public record ValidationScript(Path script, String name) {

    public static ValidationScript fromNamedFile(Path script, String name) {
        return new ValidationScript(script, name);
    }

    /** Named after the file, without its extension. */
    public static ValidationScript fromFile(Path script) {
        String file = script.getFileName().toString();
        int dot = file.lastIndexOf('.');
        return new ValidationScript(script, dot > 0 ? file.substring(0, dot) : file);
    }

    @Override
    public String toString() {
        return name + " (" + script + ")";
    }
}
