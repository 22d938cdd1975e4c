// Stand-in for the host platform: mangles a component id with its SDK extension ("extension:id") and back.
package com.pelnelio.ss.framework.uc.core.internal.api;

import com.pelnelio.ss.framework.uc.core.api.sdkextension.ImmutableSdkExtensionSoftReference;

public final class UcAdditionalFrameworkUtils {
    public static final char SEPARATOR = ':';

    private UcAdditionalFrameworkUtils() {
    }

    /** "id" with extension "ext" gives "ext:id"; no extension, or an id already mangled with it, is kept. */
    public static String mangleIdIfNeeded(String id, ImmutableSdkExtensionSoftReference extension) {
        if (extension == null || extension.name() == null || extension.name().isEmpty()) {
            return id;
        }
        String prefix = extension.name() + SEPARATOR;
        return id.startsWith(prefix) ? id : prefix + id;
    }

    /** "ext:id" gives "id"; an id that is not mangled is kept. */
    public static String unmangleIdIfNeeded(String id) {
        int at = id.lastIndexOf(SEPARATOR);
        return at < 0 ? id : id.substring(at + 1);
    }
}
