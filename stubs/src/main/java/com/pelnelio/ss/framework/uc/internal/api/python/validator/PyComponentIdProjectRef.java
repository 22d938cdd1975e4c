// Stand-in for the host platform: splits a namespaced component reference "extension:id" into its parts.
package com.pelnelio.ss.framework.uc.internal.api.python.validator;

import com.pelnelio.ss.framework.uc.core.internal.api.UcAdditionalFrameworkUtils;

public final class PyComponentIdProjectRef {
    private PyComponentIdProjectRef() {
    }

    /** "ext:comp" gives "comp"; a name with no namespace is returned as is. */
    public static String justIdIfNamespaced(String name) {
        return UcAdditionalFrameworkUtils.unmangleIdIfNeeded(name);
    }

    /** "ext:comp" gives "ext"; a name with no namespace gives "". */
    public static String justExtensionIfNamespaced(String name) {
        int at = name.lastIndexOf(UcAdditionalFrameworkUtils.SEPARATOR);
        return at < 0 ? "" : name.substring(0, at);
    }
}
