/*
 * Implements the "generate" project command. It copies the generation options from the command
 * line into a GenerationOptions object and runs CliGenerator on an already loaded project. Output
 * types and tools are comma-separated lists, and the destination defaults to the project state's
 * generation directory. Project type selection and toolchain handling run before generation, and
 * either one can stop the command with -1. On success, the highlighted-files UI hint, if present,
 * is printed in green. On failure, UcCliPossibilities is consulted before returning -1.
 */
package com.pelnelio.uc.cli.internal.cli;

import com.google.common.collect.ImmutableList;
import com.pelnelio.java.utils.TextUtils;
import com.pelnelio.ss.framework.uc.api.generation.GenerationOptions;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;
import com.pelnelio.ss.framework.uc.core.api.model.uihint.UiHint;
import com.pelnelio.ss.framework.uc.core.api.model.uihint.UiHintId;
import com.pelnelio.uc.cli.interactive.common.CliGenerator;
import com.pelnelio.uc.cli.interactive.common.CliOutput;
import com.pelnelio.uc.cli.interactive.common.CliUtility;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.StreamSupport;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.eclipse.equinox.app.IApplication;
import org.jline.utils.AttributedStyle;

/**
 * This class extends the commands available on the CLI.
 *
 */
public final class UcCliGenerate extends UcCliProjectOperation {

	private static final String OPT_EXPORT_DEST = "d";

	private static final String OPT_TOOLCHAIN = "t";

	private static final String OPT_OUTPUT_TYPE = "o";

	/**
	 * The copy and template flags are only read here and forwarded as given; this method performs
	 * no check between them.
	 */
	private static final String OPT_COPY_SRCS = "cp";

	private static final String OPT_COPY_SDK_SRCS = "cpsdk";

	private static final String OPT_COPY_PROJECT_SRCS = "cpproj";

	private static final String OPT_NO_COPY_SRCS = "nocp";

	private static final String OPT_TEMPLATE_OUTPUT = "tpl";

	private static final String OPT_NEW_PROJECT = "np";

	private static final String OPT_FORCE_GEN = "force";

	private static final String OPT_EXPORT_TEMPL_LOC = "e";

	private static final String OPT_TOOLS = "z";

	@Override
	public int run(CommandLine programInput, IUcProject project, CliOutput feedback) throws Exception {
		String toolchain = programInput.getOptionValue(OPT_TOOLCHAIN);
		String rawDestination = programInput.getOptionValue(OPT_EXPORT_DEST);
		String rawCustomProjectTypes = programInput.getOptionValue(OPT_OUTPUT_TYPE);
		boolean copySources = programInput.hasOption(OPT_COPY_SRCS);
		boolean copySdk = programInput.hasOption(OPT_COPY_SDK_SRCS);
		boolean copyProj = programInput.hasOption(OPT_COPY_PROJECT_SRCS);
		boolean nocopy = programInput.hasOption(OPT_NO_COPY_SRCS);
		boolean template = programInput.hasOption(OPT_TEMPLATE_OUTPUT);
		boolean newProj = programInput.hasOption(OPT_NEW_PROJECT);
		boolean forceGen = programInput.hasOption(OPT_FORCE_GEN);
		String exportTempls = programInput.getOptionValue(OPT_EXPORT_TEMPL_LOC);
		String rawTools = programInput.getOptionValue(OPT_TOOLS);
		// Output types are kept exactly as the shared splitter returns them, while tools below are
		// also trimmed and stripped of empty entries.
		List<String> outputTypes = rawCustomProjectTypes != null
				? ImmutableList.copyOf(CliUtility.CSV_SPLITTER.split(rawCustomProjectTypes))
				: Collections.emptyList();

		// An absent option yields an empty list, which according to the option's help text means
		// that all active tools generate.
		Collection<String> tools = rawTools == null
				? Collections.emptyList()
				: StreamSupport.stream(CliUtility.CSV_SPLITTER.split(rawTools).spliterator(), false)
						.map(String::trim)
						.filter(TextUtils::hasContent)
						.collect(ImmutableList.toImmutableList());

		// An explicit destination string is forwarded unchanged; otherwise the generation
		// directory from the project state is used.
		String destination = rawDestination != null ? rawDestination
				: project.context().projectState().generationDirectory().toString();

		// Interactive mode comes from the parent operation and the working directory from
		// feedback. Tools are converted to setups through CliGenerator, which also receives
		// feedback.
		GenerationOptions genOptions = new GenerationOptions()
				.setWorkingDirectory(feedback.workingDirectory())
				.setInteractive(super.interactiveMode())
				.setDestination(destination)
				.setCopyFiles(copySources)
				.setCopySdk(copySdk)
				.setCopyProject(copyProj)
				.setNoCopy(nocopy)
				.setTemplate(template)
				.setNewProject(newProj)
				.setForceGen(forceGen)
				.setExportTemplateLocation(exportTempls)
				.setActiveTools(CliGenerator.convertToSetups(tools, feedback));

		// This step receives the finished genOptions together with the parsed output types, so it
		// must follow the builder chain. A false result ends the command with -1 before the
		// toolchain or generation steps.
		boolean projectTypesHandled = CliGenerator.handleProjectTypeSelection(genOptions, project.context().projectState(), outputTypes, feedback);
		if (!projectTypesHandled) {
			return -1;
		}

		// toolchain is null when the option is absent and is passed on as is. A false result stops
		// the command before anything is generated.
		if (!CliGenerator.handleToolchainComponent(toolchain, project.ucFramework(), genOptions, feedback)) {
			return -1;
		}

		boolean success = CliGenerator.generate(project, genOptions, feedback);
		if (success) {
			// The hint is read only after a successful generation, and nothing is printed when it
			// carries no data.
			UiHint<String> highlight = project.uiHint(UiHintId.HIGHLIGHTED_FILES);
			highlight.data().ifPresent(h -> {
				feedback.out.println(CliUtility.colourIfNeeded(new StringBuilder("Open ").append(h).append(" to get started.").toString(), AttributedStyle.GREEN));
			});
			return IApplication.EXIT_OK;
		} else {
			// A failed generation returns -1 after checkPossibilities runs with the project,
			// feedback and the fixed value 20.
			UcCliPossibilities.checkPossibilities(project, feedback, 20L);
			return -1;
		}
	}

	@Override
	public String name() {
		return "generate";
	}

	@Override
	public String description() {
		return "Generate a project based on an 'sdk' location and 'proj' project file/folder location.";
	}

	/**
	 * The base class registers its options first. In commons-cli, an option added later under the
	 * same short name replaces the earlier one, so the options below would win on a clash.
	 */
	@Override
	public void addGenerationOptions(Options cOptions) {
		super.addGenerationOptions(cOptions);
		cOptions.addOption(
				OPT_EXPORT_DEST, "export_destination", true,
				"Location that the generated project should go. If not provided, then the slcp location will be used.");
		cOptions.addOption(
				OPT_TOOLCHAIN, "toolchain", true,
				"The toolchain to generate for. Toolchain components brought in are not treated the same as "
						+ "standard components and should not appear in any other components dependency graph.");
		cOptions.addOption(
				OPT_FORCE_GEN, "force", false,
				"Forces project generation even in presence of validation errors. ");
		cOptions.addOption(
				OPT_OUTPUT_TYPE, "output_type", true,
				"The output of the generation, effectively what kinds of files should be generated, and for what tools/ides. You may list more than one type, separated by commas.");
		cOptions.addOption(
				OPT_COPY_SRCS, "copy_sources", false,
				"Copies all files to be copied into the project including any headers. This will also ensure that all "
						+ "Component include paths and libraries point to the project locations. This cannot be used with "
						+ "template output or any other copy option.");
		cOptions.addOption(
				OPT_COPY_SDK_SRCS, "copy_sdk_sources", false,
				"Causes all files from the SDK to be copied into the project including any headers. This will also ensure "
						+ "that all Component include paths and libraries point to the project locations. This cannot be used with "
						+ "template output or copy all sources. This can be combined with copy project sources.");
		cOptions.addOption(
				OPT_COPY_PROJECT_SRCS, "copy_proj_sources", false,
				"Causes all files from the project file to be copied into the generation location including any headers. This will also ensure "
						+ "that all Component include paths and libraries point to the project locations. This cannot be used with "
						+ "template output or copy all sources. This can be combined with copy sdk sources.");
		cOptions.addOption(
				OPT_NO_COPY_SRCS, "no_copy", false,
				"Causes all files to be linked into the generation location. Only generated files will exist in the "
						+ "generation location. This cannot be used with any other copy option.");
		cOptions.addOption(
				OPT_TEMPLATE_OUTPUT, "template_output", false,
				"Causes all files to be generated as in the template style. This is useful for pre-made examples. This "
						+ "turns on no_copy and therefore cannot be used with copy sources.");
		cOptions.addOption(
				OPT_NEW_PROJECT, "new_project", false,
				"This runs the new project layout generation step. This will copy the slcp file and all files defined "
						+ "in the slcp into the output directory by default. All files referenced from the slcp will have their "
						+ "references updated to point to the copied location. Any sources that should be highlighted will be shown "
						+ "on the CLI output. The new location can be used for any subsequent generations.");
		// The value goes unchanged into setExportTemplateLocation and is null when the option is
		// absent.
		cOptions.addOption(
				OPT_EXPORT_TEMPL_LOC, "export_templates", true,
				"Specifies that the exporters should look in this directory for custom export templates. Each exporter "
						+ "requires it's own particular name for the files in this directory, but generally they are looking "
						+ "for the same files defined in the global exporter directory (<install>/developer/exporter_templates) "
						+ "using 'custom.<extension>' (e.g. custom.project.mak)");
		cOptions.addOption(
				OPT_TOOLS, "config_tools", true,
				"Specifies the tools that should generate based on the file extension. If this is not provided, "
						+ "then all active tools will generate. You may list more than one tool extension separated by commas.");
	}
}
