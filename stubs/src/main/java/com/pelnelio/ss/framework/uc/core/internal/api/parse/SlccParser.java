// Stand-in for the host platform: parses one component file (.slcc).
package com.pelnelio.ss.framework.uc.core.internal.api.parse;

import com.pelnelio.ss.framework.uc.core.api.comp.ComponentQuality;
import com.pelnelio.ss.framework.uc.core.api.comp.UcComponent;
import com.pelnelio.ss.framework.uc.core.api.log.IUnifiedLogger;
import com.pelnelio.ss.framework.uc.core.api.meta.DefaultMetaPathResolver;
import com.pelnelio.ss.framework.uc.core.api.meta.IMetaParseEngine;
import com.pelnelio.ss.framework.uc.core.api.meta.IMetaSource;
import com.pelnelio.ss.framework.uc.core.api.meta.exception.UcParsingException;

import java.util.Set;

public final class SlccParser {
    private final DefaultMetaPathResolver resolver;
    private final Set<ComponentQuality> validQualities;
    private final IUnifiedLogger logger;

    public SlccParser(DefaultMetaPathResolver resolver, Set<ComponentQuality> validQualities, IUnifiedLogger logger) {
        this.resolver = resolver;
        this.validQualities = validQualities;
        this.logger = logger;
    }

    /** The component; warnings and errors go to the engine, a file that cannot be read at all throws. */
    public UcComponent parse(IMetaParseEngine engine, IMetaSource slcc) throws UcParsingException {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
