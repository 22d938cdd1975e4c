// Stand-in for the host platform: a descriptor read from the `.properties` file of a folder.
package com.pelnelio.ss.platform.api.descriptor.core;

import com.pelnelio.ss.platform.api.descriptor.core.property.DescriptorProperty;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Properties;

import org.eclipse.core.runtime.IPath;
import org.osgi.framework.Version;

/**
 * Keys {@code id}, {@code version}, {@code label}, {@code description}; descriptor properties are
 * the keys {@code prop.<name>}.
 */
public class PropertiesDescriptor implements IVersionedDescriptor {

    public static final String FILE_NAME = ".properties";

    private final Properties properties;
    private final File folder;

    public PropertiesDescriptor(Properties properties, File folder) {
        this.properties = properties;
        this.folder = folder.getAbsoluteFile();
    }

    /** Reads {@code <folder>/.properties}; null when the folder has none. */
    public static Properties read(File folder) {
        File file = new File(folder, FILE_NAME);
        if (!file.isFile()) {
            return null;
        }
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file.toPath())) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }

    @Override
    public String getId() {
        return properties.getProperty("id");
    }

    @Override
    public String getLabel() {
        return properties.getProperty("label");
    }

    public String getDescription() {
        return properties.getProperty("description");
    }

    @Override
    public String getVersionLabel() {
        return properties.getProperty("version");
    }

    @Override
    public Version getVersion() {
        return Version.parseVersion(getVersionLabel());
    }

    @Override
    public String getUnversionedId() {
        return getId();
    }

    @Override
    public IPath getInstallationPath() throws IOException {
        return IPath.fromFile(folder);
    }

    @Override
    public <T> T getProperty(DescriptorProperty<T> property) {
        return property.type().convert(properties.getProperty("prop." + property.name()), folder);
    }

    @Override
    public String toString() {
        return getId() + " " + getVersionLabel() + " at " + folder;
    }
}
