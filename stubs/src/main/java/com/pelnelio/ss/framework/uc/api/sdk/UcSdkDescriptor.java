// Stand-in for the host platform: a UC SDK found on disk: its .slcs file and the settings its framework is loaded with.
package com.pelnelio.ss.framework.uc.api.sdk;

import com.pelnelio.ss.framework.uc.core.api.UcFramework.UcFrameworkConstructor;
import com.pelnelio.ss.framework.uc.core.api.meta.UcFactory;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

final class UcSdkDescriptor implements IUcSdkDescriptor {
    private final Path slcs;
    private final String id;
    private final UcFrameworkConstructor builder = new UcFrameworkConstructor();

    /** The id is the .slcs `id`, or its file name when it has none that can be read. */
    UcSdkDescriptor(Path slcs) {
        this.slcs = slcs.toAbsolutePath().normalize();
        String read = null;
        try (InputStream in = Files.newInputStream(slcs)) {
            Object id = UcFactory.yamlReader().readMap(in, slcs.toString()).get("id");
            read = id == null ? null : String.valueOf(id);
        } catch (Exception e) {
            // Loading the framework reports why the file cannot be read.
        }
        String name = slcs.getFileName().toString();
        this.id = read != null ? read : name.substring(0, name.length() - ".slcs".length());
    }

    Path slcs() {
        return slcs;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public UcFrameworkConstructor frameworkBuilder() {
        return builder;
    }

    @Override
    public String toString() {
        return id + " at " + slcs;
    }
}
