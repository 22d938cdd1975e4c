// Stand-in for the host platform: mangles a component id with its SDK extension ("extension:id") and back.
package com.pelnelio.ss.framework.uc.core.internal.api;

import com.pelnelio.ss.framework.uc.core.api.sdkextension.ImmutableSdkExtensionSoftReference;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UcAdditionalFrameworkUtils {
    public static final char SEPARATOR = ':';
    /** An extension-qualified id: an extension id, ':', a component id (ids hold no blank and no ':'). */
    private static final Pattern MANGLED = Pattern.compile("[^\\s:]+:([^\\s:]+)");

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

    /** "ext:id" gives "id"; anything else, e.g. "uart (vcom:dbg)", is kept. */
    public static String unmangleIdIfNeeded(String id) {
        Matcher mangled = MANGLED.matcher(id);
        return mangled.matches() ? mangled.group(1) : id;
    }
}
