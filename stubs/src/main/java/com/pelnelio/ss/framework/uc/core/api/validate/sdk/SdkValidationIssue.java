// Stand-in for the host platform: one SDK-wide problem and the components it affects.
package com.pelnelio.ss.framework.uc.core.api.validate.sdk;

import java.util.List;

public record SdkValidationIssue(String title, String issueOnly, List<String> affected) {
    /** @return the issue followed by all affected components */
    public String message() {
        return issueOnly + partialMessage(affected);
    }

    /** @return the given affected components as text, noting how many more there are */
    public String partialMessage(List<String> shown) {
        if (shown.isEmpty()) {
            return "";
        }
        int more = affected.size() - shown.size();
        return " (affects " + String.join(", ", shown) + (more > 0 ? " and " + more + " more" : "") + ")";
    }
}
