// Stand-in for the host platform: a metadata key whose values can be searched per component.
package com.pelnelio.ss.framework.uc.core.internal.api.parse;

import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;

import java.util.stream.Stream;

public interface IMetaSearchable {
    /** The component's values under this key; empty when it has none. */
    Stream<String> searchable(IUcComponent component);
}
