// Stand-in for the host platform: one UI hint of a component or project, empty when not declared.
package com.pelnelio.ss.framework.uc.core.api.model.uihint;

import java.util.Optional;

public record UiHint<T>(Optional<T> data) {
}
