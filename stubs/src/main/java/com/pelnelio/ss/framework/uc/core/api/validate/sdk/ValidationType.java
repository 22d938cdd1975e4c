// Stand-in for the host platform: the kinds of SDK-wide checks.
package com.pelnelio.ss.framework.uc.core.api.validate.sdk;

public enum ValidationType {
    PROVIDES_WITH_NO_REQUIRES("Provides with no requires",
            "These apis are provided by components, but no component requires them."),
    REQUIRES_WITH_NO_PROVIDES("Requires with no provides",
            "These apis are required by components, but no component provides them."),
    SBOM_METADATA("SBOM metadata",
            "These components lack metadata that an SBOM needs.");

    private final String title;
    private final String preamble;

    ValidationType(String title, String preamble) {
        this.title = title;
        this.preamble = preamble;
    }

    public String title() {
        return title;
    }

    public String preamble() {
        return preamble;
    }

    /** @return the title with every character but letters and digits replaced by '_' */
    public String cleanTitle() {
        return title.replaceAll("[^A-Za-z0-9]", "_");
    }
}
