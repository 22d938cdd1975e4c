// Stand-in for the host platform: a descriptor with id, label, version, install folder and properties.
package com.pelnelio.ss.platform.api.descriptor.core;

import com.pelnelio.ss.platform.api.descriptor.core.property.DescriptorProperty;

import java.io.IOException;

import org.eclipse.core.runtime.IPath;
import org.osgi.framework.Version;

public interface IVersionedDescriptor extends IDescribableVersionedEntity {

    String getLabel();

    String getVersionLabel();

    Version getVersion();

    String getUnversionedId();

    IPath getInstallationPath() throws IOException;

    <T> T getProperty(DescriptorProperty<T> property);
}
