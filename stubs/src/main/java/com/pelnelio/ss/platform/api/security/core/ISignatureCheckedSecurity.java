// Stand-in for the host platform: the security state of a descriptor after its signature was checked.
package com.pelnelio.ss.platform.api.security.core;

import com.google.common.collect.ImmutableList;
import com.pelnelio.ss.platform.api.security.core.trust.ITrustedDescriptorStorage;

import java.nio.file.Path;
import java.util.SortedSet;

public interface ISignatureCheckedSecurity extends ISecuritySummary {

    ImmutableList<RichText> description();

    ImmutableList<RichText> getCertificateDescription();

    ITrustedDescriptorStorage trustStorage();

    SignatureState state();

    interface SignatureState {

        /** The files the signature covers. */
        SortedSet<Path> summary();
    }
}
