// Stand-in for the host platform: how a context session finds its adapter packs.
package com.pelnelio.ss.framework.uc.core.internal.api.context;

public interface IUcSetupSessionStrategy {
}
