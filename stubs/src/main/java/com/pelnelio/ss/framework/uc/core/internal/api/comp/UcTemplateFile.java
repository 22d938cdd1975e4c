// Stand-in for the host platform: a component's template file.
package com.pelnelio.ss.framework.uc.core.internal.api.comp;

import com.pelnelio.ss.framework.uc.core.api.comp.IUcTemplateFile;

import java.nio.file.Path;
import java.util.Objects;

public final class UcTemplateFile implements IUcTemplateFile {
    private final Path templateFile;
    private final boolean exported;

    public UcTemplateFile(Path templateFile, boolean exported) {
        this.templateFile = templateFile;
        this.exported = exported;
    }

    @Override
    public Path templateFile() {
        return templateFile;
    }

    @Override
    public boolean isExported() {
        return exported;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UcTemplateFile && Objects.equals(templateFile, ((UcTemplateFile) o).templateFile)
                && exported == ((UcTemplateFile) o).exported;
    }

    @Override
    public int hashCode() {
        return Objects.hash(templateFile, exported);
    }

    @Override
    public String toString() {
        return templateFile + (exported ? " (exported)" : "");
    }
}
