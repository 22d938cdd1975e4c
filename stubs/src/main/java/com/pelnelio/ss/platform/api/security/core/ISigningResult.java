// Stand-in for the host platform: the outcome of signing an SDK.
package com.pelnelio.ss.platform.api.security.core;

import java.nio.file.Path;
import java.util.SortedSet;

public interface ISigningResult {

    String message();

    /** The files the signature covers. */
    SortedSet<Path> summary();

    boolean wasSigned();
}
