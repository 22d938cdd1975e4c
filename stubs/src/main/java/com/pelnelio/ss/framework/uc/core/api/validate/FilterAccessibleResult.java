// Stand-in for the host platform: the components still addable to a selection, with the reasons others are not.
package com.pelnelio.ss.framework.uc.core.api.validate;

import com.google.common.collect.ImmutableMultimap;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;

import java.util.Collection;
import java.util.List;

public record FilterAccessibleResult(Collection<IUcComponent> result, Collection<IUcComponent> initialExclusivity,
        ImmutableMultimap<String, List<String>> lockedProvides) {
}
