// Stand-in for the host platform: the outcome of one upgrade rule applied to a project.
package com.pelnelio.ss.framework.uc.core.api.upgrade;

public record UcUpgradeResult(Status status, String message) {

    /** How an upgrade rule went. */
    public enum Status {
        NOTHING("Nothing to do"),
        AUTOMATIC("Upgraded automatically"),
        USER_VERIFICATION("Needs user verification"),
        IMPOSSIBLE("Cannot be upgraded");

        private final String description;

        Status(String description) {
            this.description = description;
        }

        public String description() {
            return description;
        }
    }
}
