// Stand-in for the host platform: the property types (lists, maps, paths, URIs).
package com.pelnelio.ss.platform.api.descriptor.core.type;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.pelnelio.ss.platform.api.rcp.core.CommonSplitters;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IPath;

public final class CoreTypes {

    private CoreTypes() {
    }

    /** Comma-separated strings. */
    public static final IPropertyType<Collection<String>> STRING_LIST = new IPropertyType<>() {
        @Override
        public Collection<String> convert(String text) {
            return text == null ? new ArrayList<>() : new ArrayList<>(CommonSplitters.CSV.splitToList(text));
        }

        @Override
        public String stringize(Collection<String> value) {
            return String.join(",", value);
        }
    };

    /** Comma-separated {@code key=value} pairs. */
    public static final IPropertyType<Map<String, String>> STRING_TO_STRING_MAP = new IPropertyType<>() {
        @Override
        public Map<String, String> convert(String text) {
            return text == null ? new LinkedHashMap<>()
                    : new LinkedHashMap<>(Splitter.on(',').trimResults().omitEmptyStrings().withKeyValueSeparator('=').split(text));
        }

        @Override
        public String stringize(Map<String, String> value) {
            return Joiner.on(',').withKeyValueSeparator("=").join(value);
        }
    };

    /** Comma-separated paths; in a file, relative paths are relative to its folder. */
    public static final IPropertyType<Collection<IPath>> PATH_LIST = new IPropertyType<>() {
        @Override
        public Collection<IPath> convert(String text) {
            return STRING_LIST.convert(text).stream().map(IPath::fromOSString).collect(Collectors.toList());
        }

        @Override
        public Collection<IPath> convert(String text, File folder) {
            return convert(text).stream()
                    .map(p -> p.isAbsolute() ? p : IPath.fromFile(new File(folder, p.toOSString())))
                    .collect(Collectors.toList());
        }

        @Override
        public String stringize(Collection<IPath> value) {
            return value.stream().map(IPath::toString).collect(Collectors.joining(","));
        }
    };

    /** Whitespace-separated URIs. */
    public static final IPropertyType<Collection<URI>> URI_LIST = new IPropertyType<>() {
        @Override
        public Collection<URI> convert(String text) {
            return text == null ? new ArrayList<>()
                    : Splitter.onPattern("\\s+").omitEmptyStrings().splitToStream(text).map(URI::create).collect(Collectors.toList());
        }

        @Override
        public String stringize(Collection<URI> value) {
            return value.stream().map(URI::toString).collect(Collectors.joining(" "));
        }
    };
}
