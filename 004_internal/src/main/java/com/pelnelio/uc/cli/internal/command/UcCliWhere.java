/*
 * Implements the where command, which prints the location of one component. call loads the SDK
 * with warnings hidden, and runWhere then tries to load a project using the SDK, project and force
 * mixins. The component id is looked up through UcCliUtils.findComponent, which is given the
 * extension mixin, the SDK and the project. A match prints its meta source's reported location and
 * returns IApplication.EXIT_OK; no match prints a message and returns -1.
 */
package com.pelnelio.uc.cli.internal.command;

import com.pelnelio.ss.framework.uc.api.sdk.IUcSdk;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;
import com.pelnelio.uc.cli.internal.command.exception.SdkRequiredException;
import com.pelnelio.uc.cli.internal.command.mixin.BaseOptions;
import com.pelnelio.uc.cli.internal.command.mixin.CliExtensionMixin;
import com.pelnelio.uc.cli.internal.command.mixin.CliForce;
import com.pelnelio.uc.cli.internal.command.mixin.CliProject;
import com.pelnelio.uc.cli.internal.command.mixin.CliSdk;
import com.pelnelio.uc.cli.internal.command.mixin.CliSlcSdk;
import com.pelnelio.uc.cli.internal.command.model.SltSdkFeatures;
import com.pelnelio.uc.cli.internal.command.util.FoundComponent;
import com.pelnelio.uc.cli.internal.command.util.UcCliUtils;
import com.pelnelio.uc.cli.internal.model.ICliOutput;
import com.pelnelio.uc.cli.internal.model.ShowSdkWarnings;

import java.util.Optional;
import java.util.concurrent.Callable;

import org.eclipse.equinox.app.IApplication;

import picocli.CommandLine.Command;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.Parameters;
import picocli.CommandLine.ParentCommand;

/**
 * Show the path location of a component
 */
@Command(
        name = "where",
        description = "print the file location of the input component")
public final class UcCliWhere implements Callable<Integer> {

    @Mixin
    private BaseOptions cliConfig;

    @Mixin
    private CliSdk sdkBase;

    @Mixin
    private CliSlcSdk ptcSdkBase;

    @Mixin
    private CliProject projectBase;


    @Mixin
    private CliExtensionMixin ifExt;

    @Mixin
    private CliForce force;


    @ParentCommand
    private CliRoot root;

    /**
     * Filled by picocli from the first positional argument; it is used both for the lookup and in
     * the not-found message.
     */
    @Parameters(index = "0", paramLabel = "COMPONENT_ID", description = "component id to search for")
    String componentId;

    @Override
    public Integer call() {
        ICliOutput feedback = root.feedback(cliConfig);
        // If no SDK can be loaded, the command ends with SdkRequiredException instead of returning
        // an exit code.
        return ptcSdkBase.loadPtcSdk(feedback, sdkBase, ShowSdkWarnings.DO_NOT_SHOW_WARNINGS)
                .map(sdk -> runWhere(sdk, feedback))
                .orElseThrow(SdkRequiredException::new);
    }

    private int runWhere(IUcSdk sdk, ICliOutput feedback) {
        // A project that cannot be loaded becomes null, and that null is still passed on to the
        // component search instead of stopping the command.
        IUcProject project = projectBase.loadProject(sdk, feedback, SltSdkFeatures.fromMixin(sdkBase, feedback), false, false, force.forceOperations())
                .orElse(null);
        // Only the component is kept from the FoundComponent result; an empty result means the id
        // was not found.
        Optional<IUcComponent> found = UcCliUtils.findComponent(componentId, ifExt, sdk, project, feedback).map(FoundComponent::component);
        if (found.isPresent()) {
            feedback.out().println(found.get().metaSource().reportedLocation());
            return IApplication.EXIT_OK;
        } else {
            // The not-found message goes to standard output, not the error stream; the exit code
            // -1 is what tells a caller that the lookup failed.
            feedback.out().println("Component " + componentId + " does not exist in this sdk");
            return -1;
        }
    }

}
