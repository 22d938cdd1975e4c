/*
 * Turns command-line component arguments of the form component[;extension][:instance...] into the
 * set of project components to use. computeComponentList splits each argument on ':' for instances
 * and on ';' for an extension, looks the id up in the framework, and wraps the component as
 * instanced or plain. Problems are gathered instead of stopping the loop, and handleErrors reports
 * them all at the end, throwing unless force is set. componentErrorStr words every error with the
 * id as the user typed it.
 */
package com.pelnelio.uc.cli.internal.command.util;

import com.google.common.base.Splitter;
import com.pelnelio.java.utils.TextUtils;
import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.comp.ApiPartaker;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcProjectComponent;
import com.pelnelio.ss.framework.uc.core.api.comp.UcInstancedComponent;
import com.pelnelio.ss.framework.uc.core.api.comp.UcProjectComponent;
import com.pelnelio.ss.framework.uc.core.api.exception.UcConfigurationException;
import com.pelnelio.ss.framework.uc.core.api.sdkextension.ImmutableSdkExtensionSoftReference;
import com.pelnelio.ss.framework.uc.core.internal.api.UcAdditionalFrameworkUtils;
import com.pelnelio.ss.platform.api.rcp.core.CommonSplitters;
import com.pelnelio.uc.cli.internal.model.ICliOutput;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public final class CliProjectUtils {

    private CliProjectUtils() { }

    /** Splits extension IDs like "com.pelnelio.sdk;1.0.0" to list.get(0) = "com.pelnelio.sdk" and list.get(1) = "1.0.0". */
    private static final Splitter EXT_SPLITTER = Splitter.on(';').omitEmptyStrings().trimResults();

    /**
     * Resolves "component[;extension][:instance...]" arguments into project components.
     *
     * @param arg the component arguments
     * @param allowInstanceOmit whether instantiable components may be given without instances
     * @param force whether to continue despite errors
     * @param framework the framework used to look up components
     * @param feedback the output for messages
     * @return the resolved components
     * @throws UcConfigurationException if errors occurred and force is not set
     */
    public static Set<IUcProjectComponent> computeComponentList(
            List<String> arg,
            boolean allowInstanceOmit,
            boolean force,
            IUcFramework framework,
            ICliOutput feedback) throws UcConfigurationException {
        // An empty argument list returns an empty set at once, with no output and no error check.
        if (arg.isEmpty()) {
            return Collections.emptySet();
        }
        Set<IUcProjectComponent> computedList = new HashSet<>();
        List<String> errors = new ArrayList<>();
        // Holds the looked-up id of each argument already processed, extension mangling included,
        // for duplicate detection.
        Set<String> handledComponentIds = new HashSet<>();
        for (String idInstanceCombo : arg) {
            List<String> instanceSplit = CommonSplitters.COLON.splitToList(idInstanceCombo);
            // When the colon split gives no parts there is no id to read, so the argument is
            // reported and skipped without counting as an error.
            if (instanceSplit.isEmpty()) {
                feedback.out().println("Encountered an empty component:instance reference. "
                        + "Ensure there is only one comma between component ids in a 'with' or 'without' statement.");
                continue;
            }
            String id = instanceSplit.get(0);
            String displayableId = id;
            Optional<String> displayableExtension = Optional.empty();
            // Worked example: "comp;1.0.0:a:b" splits on ':' into ["comp;1.0.0", "a", "b"]; the
            // first part splits on ';' into ["comp", "1.0.0"], so id becomes the id mangled with
            // extension 1.0.0 while displayableId stays "comp" for messages.
            List<String> idExt = EXT_SPLITTER.splitToList(id);
            if (idExt.size() > 1) {
                id = UcAdditionalFrameworkUtils.mangleIdIfNeeded(
                        idExt.get(0),
                        ImmutableSdkExtensionSoftReference.make(idExt.get(1)));
                displayableId = idExt.get(0);
                displayableExtension = Optional.of(idExt.get(1));
            }
            // A later argument with an id already seen is skipped whole, instances included; the
            // first occurrence wins.
            if (handledComponentIds.contains(id)) {
                feedback.out()
                        .println("Duplicate component id "
                                + ApiPartaker.calculateDisplayableId(displayableId, displayableExtension)
                                + ": ignoring "
                                + idInstanceCombo);
                continue;
            }
            // Marked before the lookup, so a missing component repeated in the arguments yields
            // only one error.
            handledComponentIds.add(id);
            Optional<IUcComponent> found = framework.findComponent(id);
            if (found.isPresent()) {
                IUcComponent component = found.get();
                boolean isInstantiable = component
                        .instantiability()
                        .isInstantiable();
                if (instanceSplit.size() > 1) { // instances were provided
                    if (isInstantiable) {
                        // Every part after the first is an instance name; "comp:a:b:a" gives [a,
                        // b, a], which distinct() reduces to [a, b] in first-seen order.
                        List<String> instances = instanceSplit.subList(1, instanceSplit.size());
                        List<String> uniqueInstances = instances
                                .stream()
                                .distinct()
                                .collect(Collectors.toList());
                        // A size drop after distinct() means a name repeated; the warning prints
                        // the whole argument list and each remaining name becomes its own
                        // instanced component.
                        if (instances.size() != uniqueInstances.size()) {
                            feedback
                                    .out()
                                    .println(
                                            "Duplicated instance names in argument -- duplicates will be ignored. " + arg);
                        }
                        uniqueInstances
                                .forEach(
                                        n -> computedList.add(
                                                UcInstancedComponent.create(
                                                        component,
                                                        n)));
                    } else {
                        // Naming instances for a component that cannot have them is an error, and
                        // none of those instances are added.
                        errors.add(componentErrorStr(
                                displayableId,
                                displayableExtension,
                                " is not instantiable, yet instance list given. "
                                + arg));
                    }
                } else {
                    // With no instances, an instantiable component is an error unless
                    // allowInstanceOmit is set, in which case it is added as a plain project
                    // component.
                    if (isInstantiable && !allowInstanceOmit) {
                        errors
                                .add(
                                        componentErrorStr(displayableId, displayableExtension, " is instantiable, "
                                                + "yet no instance list was provided. "
                                                + "Please use ':' after the component id to "
                                                + "separate each unique instance name."));
                    } else {
                        computedList.add(UcProjectComponent.create(component));
                    }
                }
            } else {
                // The lookup used the mangled id, but the message shows the id and extension as
                // typed.
                errors.add(componentErrorStr(displayableId, displayableExtension, " does not exist."));
            }
        }

        // Errors are handled only after every argument is processed, so one run reports all
        // problems; with force the valid components are still returned.
        handleErrors(feedback, force, errors);
        return computedList;
    }

    private static String componentErrorStr(
            String displayableId,
            Optional<String> displayableExtension,
            String errorMsg
    ) {
        // Yields "Component " + displayable id + errorMsg, so errorMsg has to start with its own
        // leading space.
        return new StringBuilder("Component ")
                .append(ApiPartaker.calculateDisplayableId(displayableId, displayableExtension))
                .append(errorMsg)
                .toString();
    }

    /**
     * Prints the collected errors and throws unless failures are allowed.
     *
     * @param feedback the output for messages
     * @param allowFailures whether errors are tolerated
     * @param errStrs the collected error messages
     * @throws UcConfigurationException if there are errors and failures are not allowed
     */
    private static void handleErrors(
            ICliOutput feedback,
            boolean allowFailures,
            List<String> errStrs
    ) throws UcConfigurationException {
        if (errStrs.isEmpty()) {
            return;
        }
        // Every message goes to the error stream even when failures are allowed, so --force still
        // shows what was dropped.
        errStrs.forEach(feedback.errPrintln()); // error display always occurs
        if (!allowFailures) {
            feedback.err().println("Refusing to continue. Either fix issues or use '--force' to force generation.");
            // The exception carries all messages joined with commas, after the --force hint has
            // been printed.
            throw new UcConfigurationException(TextUtils.catenateStrings(errStrs, ","));
        }
    }
}
