// Stand-in for the host platform: the adapter packs loaded for one CLI session.
package com.pelnelio.ss.framework.uc.core.api.project.state;

public interface ISessionApacks {
}
