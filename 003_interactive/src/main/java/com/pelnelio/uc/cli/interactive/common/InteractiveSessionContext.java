package com.pelnelio.uc.cli.interactive.common;

import com.pelnelio.uc.cli.interactive.internal.CliFramework;
import com.pelnelio.uc.cli.interactive.internal.CliProject;
import com.pelnelio.uc.cli.interactive.persist.IPersistedCliConfig;
import com.pelnelio.uc.cli.interactive.persist.PersistedCliConfig;

import java.nio.file.Path;
import java.util.Optional;

import org.jline.terminal.Terminal;

/**
 *
 * Represents the context for an interactive ucserv session.
 *
 */
public class InteractiveSessionContext {
    private CliFramework framework;
    private CliProject project;
    private boolean dirtyProject;
    private final Terminal term;

    /**
     * Instantiate a new context.
     * @param term the terminal for the session.
     */
    public InteractiveSessionContext(Terminal term) {
        this.term = term;
        // Field initializers run before this body, so persistedConfiguration is already set here
        // even though it is declared further down. Normal output and errors both go to the
        // terminal writer.
        this.feedback = new CliOutput(term.writer(), term.writer(), persistedConfiguration);
    }

    /**
     * the current framework.
     * @return empty if none.
     */
    public Optional<CliFramework> framework() {
        // Empty until setFramework is called with a non-null framework.
        return Optional.ofNullable(framework);
    }

    /** set the framework. */
    public void setFramework(CliFramework framework) {
        this.framework = framework;
    }

    /** Get the current project.
     *  @return empty if none.
     */
    public Optional<CliProject> project() {
        return Optional.ofNullable(project);
    }

    /**
     * sets the current project.
     * @param project the project.
     */
    public void setProject(CliProject project) {
        // A newly set (freshly loaded) project has no unsaved changes.
        this.project = project;
        this.dirtyProject = false;
    }

    /**
     * Get the current working directory.
     */
    public Path currentDirectory() {
        return CliUtility.workingDirectory();
    }

    // No cache file is used.
    public String cacheFile() {
        return null;
    }

    /**
     * Get the persisted configuration.
     * @return the configuration.
     */
    public IPersistedCliConfig persistedConfiguration() {
        return persistedConfiguration;
    }

    /**
     * The command feedback object.
     */
    public CliOutput feedback() {
        return feedback;
    }

    /** set whether the project is dirty. */
    public void setProjectDirty(boolean dirty) {
        this.dirtyProject = dirty;
    }

    public boolean isProjectDirty() {
        return dirtyProject;
    }

    /**
     * The terminal.
     * @return the terminal.
     */
    public Terminal terminal() {
        return term;
    }

    /**
     * A shared singleton, so every session context reads and writes the same persisted
     * configuration.
     */
    private final IPersistedCliConfig persistedConfiguration = PersistedCliConfig.INSTANCE;
    private final CliOutput feedback;
}
