// Stand-in for the host platform: a context's session settings, part of the context's identity.
package com.pelnelio.ss.framework.uc.core.internal.api.context;

import com.pelnelio.ss.framework.uc.core.api.context.IUcContextSessionConfiguration;

import java.util.Objects;

public final class UcContextSessionConfiguration implements IUcContextSessionConfiguration {
    private final boolean sltEnabled;
    private final IUcSetupSessionStrategy apackStrategy;

    public UcContextSessionConfiguration(boolean sltEnabled, IUcSetupSessionStrategy apackStrategy) {
        this.sltEnabled = sltEnabled;
        this.apackStrategy = apackStrategy;
    }

    public boolean sltEnabled() {
        return sltEnabled;
    }

    public IUcSetupSessionStrategy apackStrategy() {
        return apackStrategy;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UcContextSessionConfiguration)) {
            return false;
        }
        UcContextSessionConfiguration other = (UcContextSessionConfiguration) o;
        return sltEnabled == other.sltEnabled && Objects.equals(apackStrategy, other.apackStrategy);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sltEnabled, apackStrategy);
    }

    @Override
    public String toString() {
        return "slt " + (sltEnabled ? "on" : "off") + ", " + apackStrategy;
    }
}
