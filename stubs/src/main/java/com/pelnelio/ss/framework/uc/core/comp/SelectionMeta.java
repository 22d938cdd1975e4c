// Stand-in for the host platform: who selects a component (the user or autoselection), under the older package layout.
package com.pelnelio.ss.framework.uc.core.comp;

public enum SelectionMeta {
    USER_SELECTED, AUTO_SELECTED
}
