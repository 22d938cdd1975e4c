// Stand-in for the host platform: the descriptor of an SDK extension read from its .slce (id `uc.extension.<id>`).
package com.pelnelio.ss.platform.api.sdk.core.protocol;

import com.pelnelio.ss.framework.uc.core.api.meta.UcFactory;
import com.pelnelio.ss.platform.api.descriptor.core.property.DescriptorProperty;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import org.eclipse.core.runtime.IPath;
import org.osgi.framework.Version;

final class ProtocolDescriptor implements IProtocolDescriptor {
    static final String ID_PREFIX = "uc.extension.";

    private final Map<?, ?> model;
    private final Path folder;

    private ProtocolDescriptor(Map<?, ?> model, Path folder) {
        this.model = model;
        this.folder = folder;
    }

    /** Empty when the .slce cannot be read or has no id or version. */
    static Optional<IProtocolDescriptor> read(Path slce) {
        try (InputStream in = Files.newInputStream(slce)) {
            Map<?, ?> model = UcFactory.yamlReader().readMap(in, slce.toString());
            return model.get("id") == null || model.get("version") == null ? Optional.empty()
                    : Optional.of(new ProtocolDescriptor(model, slce.toAbsolutePath().normalize().getParent()));
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    private String text(String key) {
        Object value = model.get(key);
        return value == null ? null : String.valueOf(value);
    }

    @Override
    public String getId() {
        return getUnversionedId();
    }

    @Override
    public String getUnversionedId() {
        return ID_PREFIX + text("id");
    }

    @Override
    public String getLabel() {
        return text("label") != null ? text("label") : text("id");
    }

    @Override
    public String getVersionLabel() {
        return text("version");
    }

    /** The semantic version as an OSGi version: a pre-release and build become the qualifier. */
    @Override
    public Version getVersion() {
        String[] parts = getVersionLabel().trim().split("[-+]", 2);
        String qualifier = parts.length > 1 ? "." + parts[1].replaceAll("[^0-9A-Za-z_-]", "_") : "";
        return Version.parseVersion(parts[0] + qualifier);
    }

    @Override
    public IPath getInstallationPath() throws IOException {
        return IPath.fromFile(folder.toFile());
    }

    /** Read from the .slce key {@code prop.<name>}. */
    @Override
    public <T> T getProperty(DescriptorProperty<T> property) {
        return property.type().convert(text("prop." + property.name()), folder.toFile());
    }

    @Override
    public String toString() {
        return getId() + " " + getVersionLabel() + " at " + folder;
    }
}
