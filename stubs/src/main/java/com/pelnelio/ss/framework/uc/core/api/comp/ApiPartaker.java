// Stand-in for the host platform: anything that provides and requires APIs (components, projects).
package com.pelnelio.ss.framework.uc.core.api.comp;

import com.google.common.collect.ImmutableList;
import com.pelnelio.ss.framework.uc.core.api.IConditional;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiRule;
import com.pelnelio.ss.framework.uc.core.internal.api.UcAdditionalFrameworkUtils;

import java.util.Optional;
import java.util.stream.Stream;

public interface ApiPartaker {

    String id();

    String label();

    /** The id a user selects to take this partaker in, if it can be selected. */
    Optional<String> selectable();

    Stream<ApiRule> providedApis();

    Stream<ApiRule> requiredApis();

    ImmutableList<IConditional<IConflict>> conflicts();

    default String displayableId() {
        return calculateDisplayableId(id());
    }

    /** "id", or "id from extension" for a component of an SDK extension. */
    static String calculateDisplayableId(String id, Optional<String> extension) {
        return extension.map(ext -> id + " from " + ext).orElse(id);
    }

    /** The displayable form of a possibly mangled id: "ext:id" gives "id from ext". */
    static String calculateDisplayableId(String id) {
        String plain = UcAdditionalFrameworkUtils.unmangleIdIfNeeded(id);
        if (plain.equals(id)) {
            return id;
        }
        return calculateDisplayableId(plain, Optional.of(id.substring(0, id.length() - plain.length() - 1)));
    }
}
