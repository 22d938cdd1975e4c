/*
 * Writes the loaded project back to the file it came from. The project is converted to a YAML map,
 * written in SLCP form through the YAML writer, and on success the session's dirty flag is
 * cleared. An I/O failure is printed and logged, and the dirty flag is left as it was.
 */
package com.pelnelio.uc.cli.interactive.operation;

import com.pelnelio.java.utils.log.Log;
import com.pelnelio.ss.framework.uc.core.api.IUcBackingStore;
import com.pelnelio.ss.framework.uc.core.meta.SlcpWriter;
import com.pelnelio.ss.framework.uc.core.api.meta.UcFactory;
import com.pelnelio.uc.cli.interactive.common.InteractiveSessionContext;
import com.pelnelio.uc.cli.interactive.internal.CliProject;
import lombok.SneakyThrows;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

public enum OpSave implements ProjectOperation {
    INSTANCE;

    @SneakyThrows
    @Override
    public void perform(String args, InteractiveSessionContext context) {

        CliProject project = context.project().get();
        PrintWriter feedback = context.terminal().writer();

        Map<String, Object> yaml = SlcpWriter.convertToYamlModel(project.project(), project.path());

        // Opening the PrintWriter truncates the existing file before any YAML is written.
        // Try-with-resources closes the file even if writing throws.
        try (PrintWriter printWriter = new PrintWriter(project.path().toFile())) {
            UcFactory.yamlWriter().writeMap(yaml, printWriter, IUcBackingStore.SLCP);
            feedback.println("Saved to " + project.path());
            context.setProjectDirty(false);
        } catch (IOException e) {
            feedback.println("Could not save: " + e.getMessage());
            Log.error(e.getMessage(), e);
        }

    }

    @Override
    public String id() {
        return "save";
    }

    @Override
    public String description() {
        return "saves the current project";
    }

}
