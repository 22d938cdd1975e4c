// Stand-in for the host platform: what a user changed in a component (for now: where it was cloned from).
package com.pelnelio.ss.framework.uc.core.api.comp;

import com.pelnelio.ss.framework.uc.core.api.sdkextension.IUcSdkExtensionId;
import com.pelnelio.ss.framework.uc.core.internal.api.UcAdditionalFrameworkUtils;

import java.time.Clock;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

public final class Customisation {

    private final CloneInfo cloneInfo;

    public Customisation(CloneInfo cloneInfo) {
        this.cloneInfo = cloneInfo;
    }

    public Optional<CloneInfo> cloneInfo() {
        return Optional.ofNullable(cloneInfo);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Customisation c && Objects.equals(cloneInfo, c.cloneInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(cloneInfo);
    }

    /** The SDK, component and extension (null if none) a clone was made from, and when. */
    public static final class CloneInfo {

        private final UcSdkReference sourceSdk;
        private final String sourceComponentId;
        private final IUcSdkExtensionId sourceExtension;
        private final Instant date;

        private CloneInfo(UcSdkReference sourceSdk, String sourceComponentId, IUcSdkExtensionId sourceExtension, Instant date) {
            this.sourceSdk = sourceSdk;
            this.sourceComponentId = sourceComponentId;
            this.sourceExtension = sourceExtension;
            this.date = date;
        }

        /** The id of a component from an extension is kept without the extension. */
        public static CloneInfo cloneNow(UcSdkReference sourceSdk, String sourceComponentId, IUcSdkExtensionId sourceExtension, Clock clock) {
            String id = sourceExtension == null ? sourceComponentId : UcAdditionalFrameworkUtils.unmangleIdIfNeeded(sourceComponentId);
            return new CloneInfo(sourceSdk, id, sourceExtension, clock.instant());
        }

        public UcSdkReference sourceSdk() {
            return sourceSdk;
        }

        public Instant date() {
            return date;
        }

        public String sourceComponentId() {
            return sourceComponentId;
        }

        public Optional<IUcSdkExtensionId> sourceExtension() {
            return Optional.ofNullable(sourceExtension);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof CloneInfo c && Objects.equals(sourceSdk, c.sourceSdk) && Objects.equals(sourceComponentId, c.sourceComponentId)
                    && Objects.equals(sourceExtension, c.sourceExtension) && Objects.equals(date, c.date);
        }

        @Override
        public int hashCode() {
            return Objects.hash(sourceSdk, sourceComponentId, sourceExtension, date);
        }
    }
}
