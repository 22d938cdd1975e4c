// Stand-in for the host platform: the quality of a component; the declaration order is the sort order.
package com.pelnelio.ss.framework.uc.core.api.comp;

public enum ComponentQuality {
    PRODUCTION, EVALUATION, EXPERIMENTAL, DEPRECATED, INTERNAL, UNKNOWN
}
