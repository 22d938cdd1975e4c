// Stand-in for the host platform: a recommendation of a selected component that cannot be followed.
package com.pelnelio.ss.framework.uc.core.api.validate;

import com.pelnelio.ss.framework.uc.core.api.comp.ApiPartaker;

public record RecommendsIssue(ApiPartaker who, String message) implements ValidationIssue {
}
