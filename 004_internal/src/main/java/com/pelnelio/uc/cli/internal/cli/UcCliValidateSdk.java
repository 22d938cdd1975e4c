/*
 * Implements the validate_sdk command. Once the sdk has been parsed, run reads three flags and
 * runs the sdk-wide validation over a chosen set of checks. It then prints a pass or fail banner
 * and a section for each check type that has issues. The flags are registered in
 * addGenerationOptions and read in run through the same constants. A private three-level setting
 * decides how much of each issue's affected list is printed.
 */
package com.pelnelio.uc.cli.internal.cli;

import com.pelnelio.ss.framework.uc.core.api.IUcSharedMetadata;
import com.pelnelio.ss.framework.uc.core.api.context.IUcSdkContent;
import com.pelnelio.ss.framework.uc.core.api.validate.sdk.SdkValidationIssue;
import com.pelnelio.ss.framework.uc.core.api.validate.sdk.SdkValidationResult;
import com.pelnelio.ss.framework.uc.core.api.validate.sdk.UcSdkValidationUtils;
import com.pelnelio.ss.framework.uc.core.api.validate.sdk.ValidationType;
import com.pelnelio.uc.cli.interactive.common.CliOutput;
import com.pelnelio.uc.cli.interactive.common.CliUtility;

import java.util.EnumSet;
import java.util.stream.Collectors;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.eclipse.equinox.app.IApplication;
import org.jline.utils.AttributedStyle;

public class UcCliValidateSdk extends UcCliSdkOperation {
	private static final String OPT_HANGING_PROVIDES = "hanging_provides";
	private static final String OPT_DISABLE_AFFECTED = "ignore_affected";
	private static final String OPT_ENABLED_AFFECTED_LONG = "show_all_affected";
	
	@Override
	public String name() {
		return "validate_sdk";
	}

	@Override
	public String description() {
		return "Validates the entire sdk. This suspends all caching and whitelisting to find all issues detected via parsing, and additionally includes some sdk-wide validity algorithms not normally ran in normal cases when the sdk is loaded.";
	}
	
	@Override
	public int run(CommandLine programInput, IUcSdkContent sdk, CliOutput feedback) throws ParseException, Exception {
		feedback.out.println(CliUtility.colourIfNeeded("Finished parsing sdk -- now performing sdk-wide checks.", AttributedStyle.MAGENTA));

		// Parse arguments worth using.
		final AffectedLevel affectedLevel;
		// ignore_affected is tested first, so if both affected flags are given the compact NONE
		// level wins. With neither flag, the level is SOME.
		if (programInput.hasOption(OPT_DISABLE_AFFECTED))
			affectedLevel = AffectedLevel.NONE;
		else if (programInput.hasOption(OPT_ENABLED_AFFECTED_LONG))
			affectedLevel = AffectedLevel.LOTS;
		else
			affectedLevel = AffectedLevel.SOME;
		final boolean showHangingProvides = programInput.hasOption(OPT_HANGING_PROVIDES);

		// Run the sdk-wide validation; hanging provides are only checked on request.
		final SdkValidationResult result = UcSdkValidationUtils.validateSdk(sdk.framework(), showHangingProvides ? EnumSet.allOf(ValidationType.class) : EnumSet.complementOf(EnumSet.of(ValidationType.PROVIDES_WITH_NO_REQUIRES))); 
		if (!result.passed())
			feedback.out.println(CliUtility.colourIfNeeded("There were some sdk issues detected for you to look over...", AttributedStyle.RED));
		else
			feedback.out.println(CliUtility.colourIfNeeded("SDK Validation Test over -- no issues.", AttributedStyle.GREEN));
				
		// Display loop
		for (ValidationType t : result.typesWithIssues()) {
			feedback.out.println(".-----~*~------.");
			feedback.out.println(CliUtility.colourIfNeeded(t.title(), AttributedStyle.MAGENTA));
			feedback.out.println(CliUtility.colourIfNeeded(t.preamble(), AttributedStyle.YELLOW));
			feedback.out.println();
			for (SdkValidationIssue issue : result.isssuesForType(t)) {
				switch (affectedLevel) {
					case LOTS:
						// LOTS prints the issue's full message() instead of issueOnly() plus a
						// trimmed list.
						feedback.out.println(new StringBuilder(" - ").append(issue.message()).toString());
						break;
					case SOME:
						// At most three ids are printed, and ",...)" closes the list when there
						// are more. Five affected ids a to e print " - <issue> (affects a, b,
						// c,...)", and two print "(affects a, b)". With none, joining still adds
						// the prefix and suffix, giving "(affects )".
						final String hasMore = issue.affected().size() > 3 ? ",...)" : ")";
						feedback.out.println(new StringBuilder(" - ").append(issue.issueOnly()).append(issue.affected().stream().limit(3).map(IUcSharedMetadata::id).collect(Collectors.joining(", ", " (affects ", hasMore))).toString());
						break;
					case NONE:
						feedback.out.println(new StringBuilder(" - ").append(issue.issueOnly()).toString());
						break;
					// Reached only if an AffectedLevel constant is added without a matching case.
					default: throw new RuntimeException ("Missing case for " + affectedLevel);
				}
			}
			
			feedback.out.println();
		}

		// Any failed validation gives -1; otherwise the result is EXIT_OK, however many issues
		// were printed.
		return result.passed() ? IApplication.EXIT_OK : -1;
	}
	
	@Override
	public ShowSdkWarnings showSdkWarnings() {
		return ShowSdkWarnings.ALWAYS_SHOW_EVERYTHING;
	}

	@Override
	public String helpSuffix() {
		return "[--ignore_affected | --show_all_affected] [--hanging_provides]";
	}
	
	@Override
	public void addGenerationOptions(Options cOptions) {
		// Each flag uses one string as both short and long name and takes no argument. The stated
		// incompatibility is not checked here; run settles it by precedence.
		cOptions.addOption(OPT_HANGING_PROVIDES, OPT_HANGING_PROVIDES, false, "Whether to show apis provided for, but required by no one. This check is not enabled by default.");
		cOptions.addOption(OPT_DISABLE_AFFECTED, OPT_DISABLE_AFFECTED, false, "Displays no affected components list for anything -- intended for very compact display purposes. This option is incompatible with show_all_affected");
		cOptions.addOption(OPT_ENABLED_AFFECTED_LONG, OPT_ENABLED_AFFECTED_LONG, false, "Displays a secondary list after the validation issue indicating which components are affected by the problem. This shows every component affected as opposed to the default which stops at 3 components to reduce noise on larger lists. This option is incompatible with " + OPT_DISABLE_AFFECTED);
	}
	
	/**
	 * LOTS, SOME and NONE correspond to show_all_affected, no flag, and ignore_affected.
	 */
	private enum AffectedLevel {
		LOTS,
		SOME,
		NONE
	}
}
