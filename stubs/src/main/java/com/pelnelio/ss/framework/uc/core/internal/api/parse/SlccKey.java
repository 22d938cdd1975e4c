// Stand-in for the host platform: the keys of a component file (.slcc), and the values of the searchable ones.
package com.pelnelio.ss.framework.uc.core.internal.api.parse;

import com.pelnelio.ss.framework.uc.core.api.IConditional;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiRule;
import com.pelnelio.ss.framework.uc.core.internal.api.UcAdditionalFrameworkUtils;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Stream;

public enum SlccKey implements IMetaSearchable {
    ID("id", true, c -> Stream.of(UcAdditionalFrameworkUtils.unmangleIdIfNeeded(c.id()))),
    LABEL("label", false, c -> Stream.of(c.label())),
    DESCRIPTION("description", false, c -> Stream.of(c.description())),
    CATEGORY("category", false, c -> Stream.of(c.category())),
    QUALITY("quality", false, c -> Stream.of(c.quality()).filter(Objects::nonNull).map(q -> q.name().toLowerCase(Locale.ROOT))),
    PACKAGE("package", false, c -> Stream.of(c.packagedAs())),
    AUTHOR("author", false, c -> Stream.of(c.author())),
    TAG("tag", false, c -> c.tags().stream()),
    PROVIDES("provides", true, c -> c.providedApis().map(ApiRule::getApi).map(a -> a.id())),
    REQUIRES("requires", true, c -> c.requiredApis().map(ApiRule::getApi).map(a -> a.id())),
    RECOMMENDS("recommends", true, c -> c.recommendations().stream().map(IConditional::data).map(r -> r.recommendedId())),
    CONFLICTS("conflicts", true, c -> c.conflicts().stream().map(IConditional::data).map(x -> x.apiId())),
    SOURCE("source"),
    INCLUDE("include"),
    CONFIG_FILE("config_file"),
    TEMPLATE_FILE("template_file"),
    OTHER_FILE("other_file"),
    TEMPLATE_CONTRIBUTION("template_contribution"),
    LIBRARY("library"),
    VALIDATION_HELPER("validation_helper"),
    VALIDATION_LIBRARY("validation_library"),
    INSTANTIABLE("instantiable"),
    METADATA("metadata"),
    UI_HINTS("ui_hints"),
    CLONE("clone"),
    UNKNOWN("");

    private final String key;
    private final boolean caseSensitive;
    private final Function<IUcComponent, Stream<String>> values;

    SlccKey(String key) {
        this(key, true, null);
    }

    SlccKey(String key, boolean caseSensitive, Function<IUcComponent, Stream<String>> values) {
        this.key = key;
        this.caseSensitive = caseSensitive;
        this.values = values;
    }

    /** The key named exactly so in a .slcc file; UNKNOWN for any other name. */
    public static SlccKey find(String key) {
        return Arrays.stream(values()).filter(k -> k != UNKNOWN && k.key.equals(key)).findFirst().orElse(UNKNOWN);
    }

    public String key() {
        return key;
    }

    public boolean isSearchable() {
        return values != null;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    @Override
    public Stream<String> searchable(IUcComponent component) {
        return values == null ? Stream.empty() : values.apply(component).filter(Objects::nonNull);
    }
}
