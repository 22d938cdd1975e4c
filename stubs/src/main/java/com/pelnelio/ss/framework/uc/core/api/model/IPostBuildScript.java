// Stand-in for the host platform: a workspace's post-build script entry.
package com.pelnelio.ss.framework.uc.core.api.model;

public interface IPostBuildScript {
    String profileName();
}
