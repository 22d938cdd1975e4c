// Stand-in for the host platform: compatibility queries from their text form.
package com.pelnelio.ss.platform.api.descriptor.core.compatibility;

import com.google.common.base.Splitter;
import com.pelnelio.ss.platform.api.descriptor.core.IVersionedDescriptor;
import com.pelnelio.ss.platform.api.descriptor.core.registry.IDescriptorRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class Compatibility {

    private Compatibility() {
    }

    /**
     * The grammar is a list of id patterns (regular expressions) separated by spaces or commas; a
     * pattern starting with '!' excludes. An id is compatible when it matches an including pattern
     * and no excluding one.
     */
    public static <T extends IVersionedDescriptor> ICompatibilityQuery<T> fromGrammarString(IDescriptorRegistry<T> manager, String grammar) {
        List<Pattern> include = new ArrayList<>();
        List<Pattern> exclude = new ArrayList<>();
        for (String token : Splitter.onPattern("[\\s,]+").omitEmptyStrings().split(grammar == null ? "" : grammar)) {
            if (token.startsWith("!")) {
                exclude.add(Pattern.compile(token.substring(1)));
            } else {
                include.add(Pattern.compile(token));
            }
        }
        return new ICompatibilityQuery<>() {
            @Override
            public boolean isCompatibleWith(T descriptor) {
                return isCompatibleWith(descriptor.getId());
            }

            @Override
            public boolean isCompatibleWith(String id) {
                return include.stream().anyMatch(p -> p.matcher(id).matches())
                        && exclude.stream().noneMatch(p -> p.matcher(id).matches());
            }
        };
    }
}
