/*
 * Implements the show-available command, which prints lists drawn from the loaded SLC SDK's
 * framework. These are the available toolchains, all project types, and the distinct values of
 * each named searchable .slcc metadata key across all components. call() loads the SDK and passes
 * it to runShowAvailable. That method runs the requested sections in a fixed order (toolchains,
 * project types, then metadata) and tracks whether anything was shown. If nothing was, it prints
 * the usage text from the injected command spec.
 */
package com.pelnelio.uc.cli.internal.command;

import com.pelnelio.ss.framework.uc.api.sdk.IUcSdk;
import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.project.state.UcHardware;
import com.pelnelio.ss.framework.uc.core.internal.api.parse.IMetaSearchable;
import com.pelnelio.ss.framework.uc.core.internal.api.parse.SlccKey;
import com.pelnelio.uc.cli.internal.command.exception.SdkRequiredException;
import com.pelnelio.uc.cli.internal.command.mixin.BaseOptions;
import com.pelnelio.uc.cli.internal.command.mixin.CliSdk;
import com.pelnelio.uc.cli.internal.command.mixin.CliSlcSdk;
import com.pelnelio.uc.cli.internal.model.ICliOutput;
import com.pelnelio.uc.cli.internal.util.CliProjectUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import picocli.CommandLine.Command;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;
import picocli.CommandLine.ParentCommand;
import picocli.CommandLine.Spec;

import static com.pelnelio.uc.cli.internal.model.ShowSdkWarnings.DO_NOT_SHOW_WARNINGS;
import static org.eclipse.equinox.app.IApplication.EXIT_OK;

@Command(name = "show-available",
        description = "Shows available options for generation commands or filter commands on slcc files")
public final class UcCliShowAvailable implements Callable<Integer> {
    @Mixin
    private BaseOptions cliConfig;
    @Mixin
    private CliSdk sdkBase;
    @Mixin
    private CliSlcSdk ptcSdkBase;

    @ParentCommand
    private CliRoot root;

    @Spec
    CommandSpec spec;

    @Option(names = {"-t", "--toolchains"},
            description = "show all available toolchains")
    boolean showToolchains;

    @Option(names = {"-o", "--output-types"},
            description = "show all available project types")
    boolean showProjectTypes;

    /**
     * Hidden legacy flag that triggers the same project-type listing as -o.
     */
    @Option(names = {"-p", "--project-types"},
            hidden = true)
    boolean legacyShowProjectTypes;

    /**
     * Values are split on commas, so "provides,name" yields two entries. With no parameters the
     * list stays empty rather than null, so the loop below simply does nothing.
     */
    @Parameters(
            description = "zero or more names of .slcc metadata to show all instances of. This can only accept searchable metadata.",
            paramLabel = "METADATA_TO_SEARCH",
            split = ",")
    List<String> metadataToSearch = new ArrayList<>();

    @Override
    public Integer call() {
        ICliOutput feedback = root.feedback(cliConfig);

        // An empty SDK loader result throws SdkRequiredException; otherwise the int returned by
        // runShowAvailable becomes the exit code.
        return ptcSdkBase.loadPtcSdk(feedback, sdkBase, DO_NOT_SHOW_WARNINGS)
                .map(sdk -> runShowAvailable(sdk, feedback))
                .orElseThrow(SdkRequiredException::new);
    }

    public int runShowAvailable(IUcSdk sdk, ICliOutput feedback) {
        IUcFramework framework = sdk.framework();

        int returnCode = EXIT_OK;
        // Set by any section that produced output. This includes a recognised but non-searchable
        // key, which prints an error yet still counts as shown.
        boolean atLeastOnce = false;

        if (showToolchains) {
            feedback.out().println("toolchains:");
            printAvailableToolchains(framework, feedback);
            atLeastOnce = true;
        }

        if (showProjectTypes || legacyShowProjectTypes) {
            feedback.out().println("project types: ");
            CliProjectUtility.printAllProjectTypes(feedback);
            atLeastOnce = true;
        }

        // Each unrecognised name prints an error and sets the return code to -1, but the loop
        // keeps going. For example, "provides,foo" prints the provides values and still returns
        // -1.
        for (String metadata : metadataToSearch) {
            if (checkAndPrintSlccKey(metadata, framework, feedback)) {
                atLeastOnce = true;
                continue;
            }

            feedback.err().println(metadata + " not recognised. Only searchable slcc metadata values (ex: provides, name, category) allowed.");
            returnCode = -1;
        }

        // Usage is printed when no flags are set and no key is recognised, and the return code is
        // left as it was. An empty invocation therefore returns EXIT_OK, while one with only
        // unknown keys returns -1.
        if (!atLeastOnce) {
            feedback.out().println("Nothing was specified to show. Please see usage for options.");
            spec.commandLine().usage(feedback.out());
        }

        return returnCode;
    }

    private static void printAvailableToolchains(IUcFramework framework, ICliOutput feedback) {
        feedback.out().println("Available Toolchains: " +
                UcHardware.toolchain().findAllComponents(framework).stream().collect(Collectors.joining(", ")));
        feedback.out().println("Toolchains can be provided omitting the 'toolchain_' prefix.");
    }

    /**
     * Returns false only for unknown keys. A known but non-searchable key prints its own error and
     * returns true, so the caller neither reports it as unrecognised nor changes the return code.
     */
    private static boolean checkAndPrintSlccKey(String arg, IUcFramework framework, ICliOutput feedback) {
        SlccKey key = SlccKey.find(arg);
        if (key == SlccKey.UNKNOWN) {
            return false;
        }

        if (!key.isSearchable()) {
            feedback.err().println(arg + " is not a printable input.");
            return true;
        }

        // Relies on every searchable key also implementing IMetaSearchable. Values from all
        // components are flattened, de-duplicated and sorted, then printed one per line under a
        // "Defined values for <arg>:" header. With no values, only the header is printed.
        String output =
                framework.allComponents()
                        .flatMap(((IMetaSearchable) key)::searchable)
                        .distinct()
                        .sorted()
                        .collect(Collectors.joining(System.lineSeparator(), "Defined values for " + arg + ":" + System.lineSeparator(), ""));
        feedback.out().println(output);
        return true;
    }
}
