// Stand-in for the host platform: the kinds of metadata file, by file extension.
package com.pelnelio.ss.framework.uc.core.api;

public interface IUcBackingStore {

    IUcBackingStore SLCC = () -> "slcc";
    IUcBackingStore SLCP = () -> "slcp";

    /** The lower-case file extension, without the dot. */
    String type();
}
