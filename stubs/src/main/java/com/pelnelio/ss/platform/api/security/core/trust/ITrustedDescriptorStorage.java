// Stand-in for the host platform: the store of trusted SDK and extension install paths.
package com.pelnelio.ss.platform.api.security.core.trust;

/** Each change returns true only when the stored state changed. */
public interface ITrustedDescriptorStorage {

    /** Trusts this id and version at its install path. */
    boolean trust(ISignable signable);

    boolean disavow(ISignable signable);

    /** Trusts whatever is at its install path. */
    boolean trustExtended(ISignable signable);

    boolean disavowExtended(ISignable signable);

    boolean isTrusted(ISignable signable);
}
