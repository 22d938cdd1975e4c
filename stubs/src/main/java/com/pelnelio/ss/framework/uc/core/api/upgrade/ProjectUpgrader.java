// Stand-in for the host platform: upgrades a project to the loaded SDK by its upgrade rules (.slcu).
package com.pelnelio.ss.framework.uc.core.api.upgrade;

import com.fasterxml.jackson.databind.JsonNode;
import com.pelnelio.java.utils.Result;
import com.pelnelio.java.utils.SdkSemanticVersion;
import com.pelnelio.ss.framework.uc.core.api.IConditional;
import com.pelnelio.ss.framework.uc.core.api.IUcBackingStore;
import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.context.IUcContext;
import com.pelnelio.ss.framework.uc.core.api.log.IUnifiedLogger;
import com.pelnelio.ss.framework.uc.core.api.meta.ParseIssue;
import com.pelnelio.ss.framework.uc.core.api.meta.UcFactory;
import com.pelnelio.ss.framework.uc.core.api.sdkextension.IUcSdkExtensionId;
import com.pelnelio.ss.framework.uc.core.api.sdkextension.ImmutableSdkExtensionSoftReference;
import com.pelnelio.ss.framework.uc.core.api.upgrade.IUpgradeCatalyst.ProjectCatalyst;
import com.pelnelio.ss.framework.uc.core.internal.api.UcAdditionalFrameworkUtils;
import com.pelnelio.ss.framework.uc.core.internal.api.parse.schema.slcu.SlcuValidator;
import com.pelnelio.ss.framework.uc.core.internal.project.SlcpProject;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The rules are those of the *.slcu files in the SDK folder (and in the folders of the given extensions, whose
 * component ids are the extension's), for the versions after the project's SDK version (or the explicit one) up to
 * the SDK's, in version order. add: AUTOMATIC, NOTHING when selected already, IMPOSSIBLE when the SDK lacks it.
 * remove: AUTOMATIC, NOTHING when not selected. replace: AUTOMATIC, keeping instances and conditions;
 * USER_VERIFICATION when the instances do not fit the new component; IMPOSSIBLE when the SDK lacks it.
 */
public final class ProjectUpgrader {
    private ProjectUpgrader() {
    }

    /** Computes the upgrade into the catalyst and reports each rule's outcome; writes nothing. */
    public static List<UcUpgradeResult> createUpgradedProject(IUcContext context, IUcFramework framework,
            List<IUcSdkExtensionId> extensions, Path configFolder, Path destination, IUpgradeCatalyst catalyst,
            IProjectUpgraderSettings settings, IUnifiedLogger logger) throws IOException {
        ProjectCatalyst plan = (ProjectCatalyst) catalyst;
        SlcpProject project = (SlcpProject) catalyst.project();
        List<UcUpgradeResult> results = new ArrayList<>();
        Map<String, Object> model = copy(project.model());
        List<Map<String, Object>> components = new ArrayList<>();
        if (model.get("component") instanceof List<?> list) {
            list.stream().filter(Map.class::isInstance).forEach(c -> components.add(copy((Map<?, ?>) c)));
        }
        Optional<SdkSemanticVersion> from = settings.explicitSdkVersion().or(() -> project.sdkReference().map(r -> r.version()));
        SdkSemanticVersion to = framework.semVersion();
        if (from.isEmpty()) {
            results.add(new UcUpgradeResult(UcUpgradeResult.Status.IMPOSSIBLE, "The project names no SDK version to upgrade from"));
            return results;
        }
        Map<Path, String> ruleFiles = new LinkedHashMap<>();
        slcuFiles(framework.directory().toPath()).forEach(f -> ruleFiles.put(f, null));
        for (IUcSdkExtensionId extension : extensions) {
            framework.findSdkExtension(extension).ifPresent(e -> slcuFiles(e.directory().toPath()).forEach(f -> ruleFiles.put(f, extension.name())));
        }
        List<Rule> rules = new ArrayList<>();
        for (Map.Entry<Path, String> file : ruleFiles.entrySet()) {
            Result<JsonNode, List<ParseIssue>> read = SlcuValidator.parseAndValidate(file.getKey());
            if (!read.isOK()) {
                results.add(new UcUpgradeResult(UcUpgradeResult.Status.IMPOSSIBLE, "The upgrade rules " + file.getKey() + " are not valid: "
                        + read.error().stream().map(ParseIssue::message).collect(Collectors.joining("; "))));
                continue;
            }
            for (JsonNode rule : read.okValue().get("upgrade")) {
                SdkSemanticVersion version = SdkSemanticVersion.createIf(rule.get("version").asText()).okValue();
                if (version.compareTo(from.get()) > 0 && version.compareTo(to) <= 0) {
                    rules.add(new Rule(version, rule, file.getValue()));
                }
            }
        }
        rules.sort(Comparator.comparing(Rule::version));
        for (Rule rule : rules) {
            for (JsonNode id : rule.node().path("add")) {
                results.add(add(framework, components, rule.id(id.asText()), plan));
            }
            for (JsonNode id : rule.node().path("remove")) {
                results.add(remove(components, rule.id(id.asText())));
            }
            for (JsonNode pair : rule.node().path("replace")) {
                results.add(replace(framework, components, rule.id(pair.get("from").asText()), rule.id(pair.get("to").asText()), plan));
            }
        }
        if (from.get().compareTo(to) < 0) {
            results.add(new UcUpgradeResult(UcUpgradeResult.Status.AUTOMATIC, "SDK version " + from.get() + " becomes " + to));
        } else {
            results.add(new UcUpgradeResult(UcUpgradeResult.Status.NOTHING, "The project is for SDK version " + from.get() + " already"));
        }
        model.put("component", components);
        Map<String, Object> sdk = model.get("sdk") instanceof Map<?, ?> m ? copy(m) : new LinkedHashMap<>();
        sdk.put("id", framework.name());
        sdk.put("version", to.toString());
        model.put("sdk", sdk);
        plan.upgraded = model;
        plan.configFolder = configFolder;
        return results;
    }

    /** Writes the upgraded project (and its config files when asked). */
    public static void commitUpgradedProject(IUcContext context, IUpgradeCatalyst catalyst, Path slcpFile,
            boolean writeConfigs) throws IOException {
        ProjectCatalyst plan = (ProjectCatalyst) catalyst;
        if (plan.upgraded == null) {
            throw new IOException("The upgrade of " + slcpFile + " was not computed");
        }
        try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(slcpFile))) {
            UcFactory.yamlWriter().writeMap(plan.upgraded, out, IUcBackingStore.SLCP);
        }
        if (writeConfigs && plan.configFolder != null) {
            Files.createDirectories(plan.configFolder);
            for (Map.Entry<String, Path> config : plan.configFiles.entrySet()) {
                Path target = plan.configFolder.resolve(config.getKey());
                if (!Files.exists(target) && Files.isRegularFile(config.getValue())) {
                    Files.copy(config.getValue(), target, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }

    /** One version's rules; ids of an extension's rules are mangled with the extension. */
    private record Rule(SdkSemanticVersion version, JsonNode node, String extension) {
        String id(String raw) {
            return extension == null ? raw : UcAdditionalFrameworkUtils.mangleIdIfNeeded(raw, ImmutableSdkExtensionSoftReference.make(extension));
        }
    }

    private static UcUpgradeResult add(IUcFramework framework, List<Map<String, Object>> components, String id, ProjectCatalyst plan) {
        if (components.stream().anyMatch(c -> id.equals(idOf(c)))) {
            return new UcUpgradeResult(UcUpgradeResult.Status.NOTHING, id + " is selected already");
        }
        Optional<IUcComponent> found = framework.findComponent(id);
        if (found.isEmpty()) {
            return new UcUpgradeResult(UcUpgradeResult.Status.IMPOSSIBLE, "Cannot add " + id + ": the SDK has no such component");
        }
        components.add(entry(id));
        bringConfigs(found.get(), plan);
        return new UcUpgradeResult(UcUpgradeResult.Status.AUTOMATIC, "Added " + id);
    }

    private static UcUpgradeResult remove(List<Map<String, Object>> components, String id) {
        return components.removeIf(c -> id.equals(idOf(c)))
                ? new UcUpgradeResult(UcUpgradeResult.Status.AUTOMATIC, "Removed " + id)
                : new UcUpgradeResult(UcUpgradeResult.Status.NOTHING, id + " is not selected");
    }

    private static UcUpgradeResult replace(IUcFramework framework, List<Map<String, Object>> components, String from, String to,
            ProjectCatalyst plan) {
        List<Map<String, Object>> matching = components.stream().filter(c -> from.equals(idOf(c))).toList();
        if (matching.isEmpty()) {
            return new UcUpgradeResult(UcUpgradeResult.Status.NOTHING, from + " is not selected");
        }
        Optional<IUcComponent> found = framework.findComponent(to);
        if (found.isEmpty()) {
            return new UcUpgradeResult(UcUpgradeResult.Status.IMPOSSIBLE, "Cannot replace " + from + " with " + to + ": the SDK has no such component");
        }
        boolean instantiable = found.get().instantiability().isInstantiable();
        boolean fits = true;
        for (Map<String, Object> component : matching) {
            Map<String, Object> replacement = entry(to);
            component.forEach((k, v) -> {
                if (!"id".equals(k) && !"from".equals(k)) {
                    replacement.put(k, v);
                }
            });
            fits &= instantiable == (component.get("instance") instanceof List<?> l && !l.isEmpty());
            if (!instantiable) {
                replacement.remove("instance");
            }
            components.set(components.indexOf(component), replacement);
        }
        bringConfigs(found.get(), plan);
        return fits ? new UcUpgradeResult(UcUpgradeResult.Status.AUTOMATIC, "Replaced " + from + " with " + to)
                : new UcUpgradeResult(UcUpgradeResult.Status.USER_VERIFICATION, "Replaced " + from + " with " + to + ", which is "
                        + (instantiable ? "instantiable: name its instances" : "not instantiable: its instances were dropped"));
    }

    private static void bringConfigs(IUcComponent component, ProjectCatalyst plan) {
        component.configFiles().stream().map(IConditional::data).map(c -> c.data().sourceFile())
                .forEach(file -> plan.configFiles.putIfAbsent(file.getFileName().toString(), file));
    }

    /** The component id of an entry, mangled with the extension it is from. */
    private static String idOf(Map<String, Object> component) {
        String id = String.valueOf(component.get("id"));
        Object from = component.get("from");
        return from == null ? id : UcAdditionalFrameworkUtils.mangleIdIfNeeded(id, ImmutableSdkExtensionSoftReference.make(String.valueOf(from)));
    }

    /** The entry of a (possibly mangled) id. */
    private static Map<String, Object> entry(String id) {
        Map<String, Object> entry = new LinkedHashMap<>();
        String plain = UcAdditionalFrameworkUtils.unmangleIdIfNeeded(id);
        entry.put("id", plain);
        if (!plain.equals(id)) {
            entry.put("from", id.substring(0, id.length() - plain.length() - 1));
        }
        return entry;
    }

    private static Map<String, Object> copy(Map<?, ?> map) {
        Map<String, Object> copy = new LinkedHashMap<>();
        map.forEach((k, v) -> copy.put(String.valueOf(k), v));
        return copy;
    }

    private static List<Path> slcuFiles(Path folder) {
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(f -> f.getFileName().toString().endsWith(".slcu") && Files.isRegularFile(f)).sorted().toList();
        } catch (IOException e) {
            return List.of();
        }
    }
}
