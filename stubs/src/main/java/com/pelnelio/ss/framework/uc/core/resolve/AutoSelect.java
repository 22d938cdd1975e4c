// Stand-in for the host platform: one selection (or deselection) a solution makes, under the older package layout.
package com.pelnelio.ss.framework.uc.core.resolve;

import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;

public record AutoSelect(boolean select, IUcComponent component) {
}
