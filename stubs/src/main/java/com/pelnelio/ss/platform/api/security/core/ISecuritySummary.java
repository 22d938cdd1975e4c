// Stand-in for the host platform: the security state of a descriptor.
package com.pelnelio.ss.platform.api.security.core;

public interface ISecuritySummary {

    boolean isTrusted();
}
