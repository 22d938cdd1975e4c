// Stand-in for the host platform: the plain IOverrideable, equal on data and override id.
package com.pelnelio.ss.framework.uc.core.api.comp;

public record UcOverrideable<T>(T data, String overrideId) implements IOverrideable<T> {
}
