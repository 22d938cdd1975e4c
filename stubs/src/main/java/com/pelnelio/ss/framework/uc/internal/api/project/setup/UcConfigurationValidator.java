// Stand-in for the host platform: runs the components' Python validation scripts on a project's configuration.
package com.pelnelio.ss.framework.uc.internal.api.project.setup;

import com.pelnelio.ss.framework.uc.api.python.validator.ConfigValidationIssue;
import com.pelnelio.ss.framework.uc.core.api.ConfigOverride;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.comp.ValidationScript;
import com.pelnelio.ss.framework.uc.core.api.log.IUnifiedLogger;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProjectMutable;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiId;
import com.pelnelio.ss.framework.uc.core.api.validate.UcApiUtils;
import com.pelnelio.ss.framework.uc.core.internal.api.config.DefineParser;
import com.pelnelio.ss.framework.uc.internal.api.python.validator.PyProjectValidation;
import com.pelnelio.ss.framework.uc.internal.api.python.validator.PyScriptRunner;
import com.pelnelio.ss.framework.uc.internal.api.python.validator.PyValidationProject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class UcConfigurationValidator {
    private UcConfigurationValidator() {
    }

    /**
     * Runs each selected component's validation scripts (those whose condition the project's APIs meet) on the
     * project's configuration values: the #defines of the components' config files (with INSTANCE in a name replaced by
     * each instance name), then the project's configuration values (the first of a name), then the #defines of the
     * files in configDirectory. configDirectory may be null: the values then come from the SDK's configuration files.
     */
    public static Stream<ConfigValidationIssue> validate(IUcProject project, Path configDirectory, IUnifiedLogger logger) {
        UcApiUtils.SelectedWithApis selection = UcApiUtils.calculateSelected(project);
        Set<ApiId> apis = selection.totalApis().keySet();
        PyValidationProject pyProject = new PyValidationProject(project, selection.trulySelected(), UcApiUtils.makeRaw(apis));

        for (IUcComponent component : selection.trulySelected()) {
            List<String> instances = project.instancesFor(component).stream().map(i -> i.data().rawInstanceName()).toList();
            UcApiUtils.satisfyConditionals(component.configFiles().stream(), apis).forEach(cfg -> {
                Path file = cfg.data().sourceFile();
                readDefines(file, logger, (name, value) -> {
                    for (String instance : instances.isEmpty() ? List.of("INSTANCE") : instances) {
                        pyProject.addConfig(name.replace("INSTANCE", instance), value, component, file.getFileName().toString());
                    }
                });
            });
        }
        if (project instanceof IUcProjectMutable mutable) {
            Map<String, String> values = new LinkedHashMap<>();
            UcApiUtils.satisfyConditionals(mutable.configurationOverrides().stream(), apis)
                    .forEach((ConfigOverride value) -> values.putIfAbsent(value.name(), value.value()));
            values.forEach((name, value) -> pyProject.setValue(name, value, ""));
        }
        if (configDirectory != null) {
            try (Stream<Path> files = Files.list(configDirectory)) {
                files.filter(Files::isRegularFile).sorted()
                        .forEach(file -> readDefines(file, logger, (name, value) -> pyProject.setValue(name, value, file.getFileName().toString())));
            } catch (IOException e) {
                logger.userWarning("Cannot read the config folder " + configDirectory + ": " + e.getMessage(), e);
            }
        }

        Set<ValidationScript> libraries = selection.trulySelectedStream()
                .flatMap(c -> UcApiUtils.satisfyConditionals(c.validationLibraries().stream(), apis)).collect(Collectors.toSet());
        List<IUcComponent> validated = selection.trulySelectedStream().filter(c -> !c.validationScripts().isEmpty()).toList();
        if (!validated.isEmpty()) {
            try (PyScriptRunner runner = new PyScriptRunner(libraries, pyProject, logger)) {
                for (IUcComponent component : validated) {
                    pyProject.validating(component);
                    UcApiUtils.satisfyConditionals(component.validationScripts().stream(), apis).forEach(runner::run);
                }
            }
        }
        return pyProject.getIssues();
    }

    /** Runs the scripts, which may import the libraries by name, against the given project object. */
    public static Stream<ConfigValidationIssue> customValidate(List<ValidationScript> scripts, Set<ValidationScript> libraries,
            PyProjectValidation project, IUnifiedLogger logger) {
        try (PyScriptRunner runner = new PyScriptRunner(libraries, project, logger)) {
            scripts.forEach(runner::run);
        }
        return project.getIssues();
    }

    private static void readDefines(Path file, IUnifiedLogger logger, BiConsumer<String, String> define) {
        try (var reader = Files.newBufferedReader(file)) {
            DefineParser.parseDefines(reader).forEach(d -> define.accept(d.getName(), d.getExpansion()));
        } catch (IOException e) {
            logger.userWarning("Cannot read the config file " + file + ": " + e.getMessage(), e);
        }
    }
}
