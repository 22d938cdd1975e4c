// Stand-in for the host platform: the key of one kind of UI hint, typed by the hint's data.
package com.pelnelio.ss.framework.uc.core.api.model.uihint;

public final class UiHintId<T> {
    public static final UiHintId<IHighlightHint> HIGHLIGHTED_FILES = new UiHintId<>("highlight");
    public static final UiHintId<VisibilityHint> DATA_VISIBILITY = new UiHintId<>("visibility");

    private final String id;

    private UiHintId(String id) {
        this.id = id;
    }

    /** @return the key under {@code ui_hints} in a .slcc or .slcp */
    public String id() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
