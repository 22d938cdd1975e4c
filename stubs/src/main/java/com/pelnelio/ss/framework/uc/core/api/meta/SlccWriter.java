// Stand-in for the host platform: a component turned back into the YAML model of a .slcc file.
package com.pelnelio.ss.framework.uc.core.api.meta;

import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;

import java.nio.file.Path;
import java.util.Map;

public final class SlccWriter {

    private SlccWriter() {
    }

    /** The .slcc keys and values of the component, with paths relative to base. */
    public static Map<String, Object> convertToYamlModel(IUcComponent component, Path base) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
