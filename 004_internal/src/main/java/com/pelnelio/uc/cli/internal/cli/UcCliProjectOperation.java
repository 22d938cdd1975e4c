/*
 * Base for commands that work on one loaded project. The final run locates the .slcp file from -p
 * or the first positional argument ending in .slcp, and loads it, throwing the parsing exception
 * on failure. It then adds the --with components, removes the --without components and records
 * whether -i was given. Only then does it call the abstract project-level run that subclasses
 * implement. Subclasses extend addGenerationOptions to add their own options and read
 * interactiveMode() during their run.
 */
package com.pelnelio.uc.cli.internal.cli;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.pelnelio.java.utils.Result;
import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.context.IUcSdkContent;
import com.pelnelio.ss.framework.uc.core.api.meta.exception.UcParsingException;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProjectMutable;
import com.pelnelio.uc.cli.interactive.common.CliOutput;
import com.pelnelio.uc.cli.interactive.common.CliUtility;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public abstract class UcCliProjectOperation extends UcCliSdkOperation {

    private static final String OPT_PROJ_FILE = "p";
    private static final String OPT_COMP_WITHIN = "with";
    private static final String OPT_COMP_WITHOUT = "without";
    private static final String OPT_INTERACTIVE = "i";
    private static final String OPT_INTERACTIVE_LONG = "interactive";

    @Override
    public final int run(CommandLine programInput, IUcSdkContent sdk, CliOutput feedback) throws IOException, Exception {
        String projFileRaw = programInput.getOptionValue(OPT_PROJ_FILE);

        // Without -p, only the first argument ending in ".slcp" is taken, and it is removed
        // through the iterator from the list getArgList returns.
        if (projFileRaw == null) {
            List<String> mutableArgList = programInput.getArgList();
            boolean found = false;

            Iterator<String> argIter = mutableArgList.iterator();
            while (argIter.hasNext()) {
                String arg = argIter.next();
                if (arg.endsWith(".slcp")) {
                    projFileRaw = arg;
                    found = true;
                    argIter.remove();
                    break;
                }
            }

            if (!found) {
                feedback.err.println("This operation requires a project to be specified with either -" + OPT_PROJ_FILE + " <project>, or "
                        + "implicitly by referencing an .slcp file somewhere in the argument list.");
                return -1;
            }
        }

        // The raw path is resolved through feedback before loading.
        Path projFile = feedback.resolve(projFileRaw);
        Result<IUcProjectMutable, UcParsingException> ucProj = CliUtility.loadProject(projFile, sdk, feedback);
        // The left side holds the loaded project and the right side the parsing exception; failure
        // is thrown rather than turned into an exit code.
        if (!ucProj.isLeft()) {
            throw ucProj.right();
        }
        assert ucProj.isLeft();
        IUcProject project = ucProj.left();

        {
            // Records ids added through --with so overlaps with --without can be reported.
            Set<String> alreadyAdded = new HashSet<>();
            {
                String withinComponents = programInput.getOptionValue(OPT_COMP_WITHIN);

                if (!Strings.isNullOrEmpty(withinComponents)) {
                    List<String> computeComponentList = computeComponentList(withinComponents, sdk.framework(), feedback);

                    alreadyAdded.addAll(computeComponentList);
                    project.addComponents(sdk.framework().idsToComponent(computeComponentList.stream()));
                }
            }

            // Removal runs after addition, so an id in both lists is still passed to
            // removeComponents and ends up out of the project.
            String withoutComponents = programInput.getOptionValue(OPT_COMP_WITHOUT);
            if (!Strings.isNullOrEmpty(withoutComponents)) {
                List<String> computeComponentList = computeComponentList(withoutComponents, sdk.framework(), feedback);

                for (String id : computeComponentList) {
                    if (alreadyAdded.contains(id)) {
                        feedback.out.println("Duplication: " + id + " in both"
                                + " --" + OPT_COMP_WITHIN + " and --" + OPT_COMP_WITHOUT + " lists."
                                + " This is probably not what you want. Component will be ignored.");
                    }
                }
                project.removeComponents(sdk.framework().idsToComponent(computeComponentList.stream()));
            }
        }

        // The field is only ever set to true here, never reset, so it is already set when the
        // subclass run below reads interactiveMode().
        if (programInput.hasOption(OPT_INTERACTIVE)) {
            interactive = true;
        }

        return run(programInput, project, feedback);
    }

    /**
     * Example: "a, ,b," splits into "a" and "b", since pieces are trimmed and empty ones dropped.
     */
    private static final Splitter CSV_SPLITTER = Splitter.on(',').omitEmptyStrings().trimResults();

    /**
     * Ids the framework cannot find are reported and dropped, so the result holds only known ids
     * in their given order.
     */
    private static List<String> computeComponentList(String arg, IUcFramework framework, CliOutput feedback) {
        return StreamSupport.stream(CSV_SPLITTER.split(arg).spliterator(), false)
                .filter(id -> {
                    if (framework.findComponent(id).isPresent()) {
                        return true;
                    } else {
                        feedback.out.println(id + " does not exist.");
                        return false;
                    }
                })
                .collect(Collectors.toList());
    }

    /**
     * Receives the loaded project after the --with and --without changes; its return value becomes
     * the command's exit code.
     */
    public abstract int run(CommandLine programInput, IUcProject project, CliOutput feedback) throws ParseException, Exception;

    @Override
    public String helpSuffix() {
        return "[(" + OPT_PROJ_FILE + ")roject file]";
    }

    private boolean interactive;

    protected boolean interactiveMode() {
        return interactive;
    }

    @Override
    public void addGenerationOptions(Options cOptions) {
        // Supplies the -p option read by run, plus --with, --without and -i; subclasses call this
        // before adding their own options.
        cOptions.addOption(OPT_PROJ_FILE, "project_file", true, "Location of .slcp project file for generation");
        cOptions.addOption(OPT_COMP_WITHIN, "with", true, "Accepts a comma separated list of component ids,"
                + " and they will all be added to the project.");
        cOptions.addOption(OPT_COMP_WITHOUT, "without", true, "Accepts a comma separated list of component ids,"
                + " and they will all be removed from the project."
                + " This runs after the --" + OPT_COMP_WITHIN + " command,"
                + " so if something appears in both argument lists,"
                + " it will ultimately not be in the project. Probably not a good idea to do that.");
        cOptions.addOption(OPT_INTERACTIVE,
                OPT_INTERACTIVE_LONG,
                false, "Toggles interactive mode on if present."
                        + " In interactive mode, sometimes execution may suspend and await user input to make a choice,"
                        + " such as a choice between components to select."
                        + " By default, the cli does not wait for user input."
                        + " Do not use this option when calling uc automatically.");
    }
}
