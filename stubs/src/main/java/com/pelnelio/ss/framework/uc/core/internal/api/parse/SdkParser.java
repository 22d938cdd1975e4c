// Stand-in for the host platform: reads the id and version of an SDK extension from its .slce file.
package com.pelnelio.ss.framework.uc.core.internal.api.parse;

import com.pelnelio.ss.framework.uc.core.api.UcFramework;
import com.pelnelio.ss.framework.uc.core.api.log.IUnifiedLogger;
import com.pelnelio.ss.framework.uc.core.api.meta.IMetaParseEngine;
import com.pelnelio.ss.framework.uc.core.api.meta.IMetaSource;
import com.pelnelio.ss.framework.uc.core.api.meta.ParseIssue;
import com.pelnelio.ss.framework.uc.core.api.meta.UcFactory;
import com.pelnelio.ss.framework.uc.core.api.sdkextension.IUcSdkExtensionId;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class SdkParser {
    private SdkParser() {
    }

    /** Empty when the file gives no id and version; the engine then holds the issues met. */
    public static Optional<IUcSdkExtensionId> parseFrameworkId(IMetaParseEngine engine, IMetaSource slce, boolean extension,
            IUnifiedLogger logger) {
        List<ParseIssue> errors = new ArrayList<>();
        Optional<IUcSdkExtensionId> id = Optional.empty();
        try (InputStream in = Files.newInputStream(slce.path())) {
            Map<?, ?> model = UcFactory.yamlReader().readMap(in, slce.reportedLocation());
            id = UcFramework.reference(model, slce.path(), errors).map(ref -> ref);
        } catch (IOException e) {
            errors.add(new ParseIssue(slce.path(), "Cannot read " + slce.reportedLocation() + ": " + e.getMessage(), e, null, 1));
        }
        errors.forEach(engine::error);
        return id;
    }
}
