// Stand-in for the host platform: reads an upgrade rules file (.slcu) and checks it against its schema.
package com.pelnelio.ss.framework.uc.core.internal.api.parse.schema.slcu;

import com.fasterxml.jackson.databind.JsonNode;
import com.pelnelio.java.utils.Result;
import com.pelnelio.ss.framework.uc.core.api.meta.ParseIssue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

public final class SlcuValidator {
    private SlcuValidator() {
    }

    public static Result<JsonNode, List<ParseIssue>> parseAndValidate(Path slcu) throws IOException {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
