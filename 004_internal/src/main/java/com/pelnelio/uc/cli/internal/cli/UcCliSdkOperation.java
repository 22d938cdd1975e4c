package com.pelnelio.uc.cli.internal.cli;

import com.pelnelio.java.utils.log.Log;
import com.pelnelio.ss.framework.uc.api.sdk.IUcSdk;
import com.pelnelio.ss.framework.uc.api.sdk.IUcSdkDescriptor;
import com.pelnelio.ss.framework.uc.api.sdk.UcSdk;
import com.pelnelio.ss.framework.uc.core.api.UcFramework;
import com.pelnelio.ss.framework.uc.core.api.context.IUcSdkContent;
import com.pelnelio.ss.framework.uc.core.api.meta.IMetaParseEngine;
import com.pelnelio.ss.framework.uc.core.api.meta.ParseIssueGrouper;
import com.pelnelio.ss.framework.uc.core.internal.api.log.UcCoreLogger;
import com.pelnelio.ss.platform.api.descriptor.core.registry.RegistryUtils;
import com.pelnelio.uc.cli.interactive.common.CliOutput;
import com.pelnelio.uc.cli.interactive.common.CliUtility;
import com.pelnelio.uc.cli.interactive.persist.CorePersistables;
import com.pelnelio.uc.cli.interactive.persist.PersistWarningEnum;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Base for commands that need a loaded SDK. It parses the shared options, finds and loads the SDK,
 * and reports load errors and warnings before handing off to the subclass run. Every failure path
 * returns -1.
 */
public abstract class UcCliSdkOperation implements UcCliOperation {
	
	private static final String OPT_SDK = "s";
	private static final String OPT_CLEAR_CACHE = "x";
	private static final String OPT_FAIL_ON_WARNING = "F";
	private static final String OPT_USE_CACHE = "c";
	private static final String OPT_CACHE_HOME = "h";
	private static final String OPT_CACHE_HOME_LONG = "cache_home";

	private static final String OPT_RELEASE_LEVEL = "slccverify_release";

	@Override
	public final int run(final String[] args, final CliOutput feedback) {
		Options cOptions = createGenerationOptions();
		CommandLineParser parser = new DefaultParser();
		try {
			// parse the command line arguments
			CommandLine programInput = parser.parse( cOptions, args );
			
			// disassemble and validate
			String rawSdkLocation = programInput.getOptionValue(OPT_SDK);
			// With no -s, the SDK stored in the configuration is used. If neither exists, help is
			// shown instead.
			if (rawSdkLocation == null) {
				Optional<String> configSdk = feedback.config.get(CorePersistables.SDK);
				if (!configSdk.isPresent()) {
					feedback.err.println("Missing sdk argument, and configuration file has no default");
					return showHelp(cOptions, feedback);
				}
				
				rawSdkLocation = configSdk.get();
			}
			
			Path sdkLocation = feedback.resolve(rawSdkLocation);
			
			// allow full path, root or slcp
			sdkLocation = CliUtility.resolveTrueSdk(sdkLocation, feedback);
			
			boolean clearCache = programInput.hasOption(OPT_CLEAR_CACHE);
			// -c takes a value, and only "true" (in any case) keeps caching on. "-c yes" disables
			// it. Leaving -c out means true.
			boolean useCache = Boolean.parseBoolean(programInput.getOptionValue(OPT_USE_CACHE, "true"));
			boolean failOnWarning = programInput.hasOption(OPT_FAIL_ON_WARNING); 
			ShowSdkWarnings operationOverride = showSdkWarnings();
			
			// what warnings to show?
			if (operationOverride == ShowSdkWarnings.ALWAYS_SHOW_EVERYTHING) {
				// Forces a full reparse, so cached results cannot hide warnings.
				useCache = false;
			}
			
			if (clearCache) {
				// This targets the default cache file. A location given by -h is applied later and
				// is not touched here.
				Path cache = UcFramework.defaultCacheLocation().resolve(UcFramework.defaultCacheName());
				feedback.out.println("Instructed to delete cache: " + cache);
				if(Files.exists(cache)) {
					Files.delete(cache);
					feedback.out.println("Deleted");
				}
				else feedback.out.println("There was no previous cache.");
			}
			
			// while uc supports multiple descriptors in the same folder, find only 1 and it must be for sdk
			IUcSdkDescriptor[] sdks = RegistryUtils.detectInDirectory(UcSdk.manager(), sdkLocation.toFile(), false, new NullProgressMonitor());
			
			// at this point, if we don't have an sdk, we're done
			if (sdks.length == 0) {
				feedback.out.println("No SDK found");
				return -1;
			}
			
			// Only the first detected descriptor is used. Any others in the folder are ignored.
			IUcSdkDescriptor ucDesc = sdks[0];
			
			// since there was an exported sdk discoved, register it with manager.
			if (UcSdk.manager().findDescriptor(ucDesc.getId()) == null) {
				// Registers only when no descriptor with this id is known yet, so an existing
				// registration is kept.
				UcSdk.manager().registerDescriptor(ucDesc);
			}
			
			// give the UC api the sdk, and set any configuration options
			// from here on, we can use an interface that relates to the UcApi
			UcFramework.UcFrameworkConstructor frameworkBuilder = ucDesc.frameworkBuilder()
					.setUseCache(useCache) // never need to be in parallel -- loading of cache works, just don't save it out in multi or with shared
					.setWriteCache(writeOutCache(feedback)); 
			
			// Release level makes the parsers stricter, for example reporting missing library
			// files.
			if (programInput.hasOption(OPT_RELEASE_LEVEL)) {
				frameworkBuilder.setReportingLevel(IMetaParseEngine.ParseReportingLevel.RELEASE);
			}
			
			if (programInput.hasOption(OPT_CACHE_HOME)) {
				String newCacheLocation = programInput.getOptionValue(OPT_CACHE_HOME);
				UcCoreLogger.logger().log("Overriding cache location with " + newCacheLocation);
				// -h names the cache file itself, so it is split into directory and name.
				// "out/uc.cache" gives the absolute "out" directory and "uc.cache". Making the
				// path absolute gives a bare name like "uc.cache" a non-null parent.
				Path cacheLocation = feedback.resolve(newCacheLocation).toAbsolutePath();
				// must spilt into dir and name
				frameworkBuilder.setCacheLocation(cacheLocation.getParent());
				frameworkBuilder.setCacheName(cacheLocation.getFileName().toString());
			}
			
			// generate the api -- note this only does loading the sdk, not its services
			// At this point, the warnings/error is strictly from the slcc files, but we don't have access to any services here.
			IUcSdk ucSdk = UcSdk.manager().get(ucDesc);
			
			// Any load error aborts before warnings are considered or the subclass runs. Each
			// error is logged with its location and cause, and its message is printed.
			if (!(ucSdk.errors().isEmpty())) {
				
				ucSdk.errors().forEach((s) -> {
					String locationIfAvail = s.reportedLocation().map(c -> c.toString()).orElse("");
					Log.error(locationIfAvail + " - " + s.message(), s.cause().orElse(null)); //$NON-NLS-1$
					feedback.out.println(s.message());
				});
				
				feedback.out.println("Errors loading framework: Aborting.");
				return -1;
			}

			
			// there are two reasons to bypass warnings with caching
			// 1. we want to force the warnings to appear, likely due to debugging some issues
			// 2. user wants to get verbose info, so always re-parse to show everything all the time, even if repeated
			
			PersistWarningEnum sdkWarningLevel;
			// The operation's override decides the warning level. NORMAL reads the user config and
			// defaults to ON. The default branch catches enum constants added later.
			switch(operationOverride) {
			case ALWAYS_SHOW_EVERYTHING: sdkWarningLevel=PersistWarningEnum.ON;break;
			case NORMAL: sdkWarningLevel = feedback.config.get(CorePersistables.CLI_WARNING).orElse(PersistWarningEnum.ON);break;
			case NEVER_SHOW_ANYTHING: sdkWarningLevel = PersistWarningEnum.OFF_AND_SHUT_UP;break;
			default: throw new RuntimeException("Enum added to ShowSdkWarnings not handled: "+operationOverride);
			}
			
			
			// LOG and OFF print only whitelisted warnings. OFF_AND_SHUT_UP prints nothing and also
			// skips the -F check.
			if (!ucSdk.warnings().noIssues()) {
				switch(sdkWarningLevel) {
				case LOG:
					UcCoreLogger.logger().log(ucSdk.warnings().toPrettyString());
					feedback.out.println(ucSdk.warnings().size() + " warnings sent to log.");
					// printWarnings returns false only under -F, which ends the run with -1.
					if (!printWarnings(ucSdk.warnings(), sdkLocation.getParent(), true, failOnWarning, feedback)) {
						return -1;
					};
					break;
				case OFF_AND_SHUT_UP:
					// do nothing
					break;
				case OFF:
					feedback.out.println("Warnings Disabled: " +ucSdk.warnings().size()+" in total");
					// use special file based aggregation
					if (!printWarnings(ucSdk.warnings(), sdkLocation.getParent(), true, failOnWarning, feedback)) {
						return -1;
					};
					break;
				case ON:
					if (!printWarnings(ucSdk.warnings(), sdkLocation.getParent(), false, failOnWarning, feedback)) return -1;
					break;
				
				}
			}
			
			// defer operation to concrete impl
			return run(programInput, ucSdk, feedback);
		} catch (ParseException exp) {
			feedback.err.println("Error reading command line parameters: " + exp.getMessage());
			return showHelp(cOptions, feedback);
		} 
		catch (IllegalArgumentException e) {
			feedback.err.println("Error handling input arguments: "+e.getMessage());
			return -1;
		}
		catch (Throwable e) {
			feedback.err.println("Unexpected Exception during command line processing: " + e.getMessage());
			e.printStackTrace();
			return -1;
		}
		finally {
			// Runs on every exit path, including normal returns, so error output is never left
			// buffered.
			feedback.err.flush();
		}
	}

	/**
	 * Prints either all warnings or only those under whitelisted paths. Returns false when -F is
	 * set and any warning exists, counting all warnings and not just the whitelisted ones. An
	 * empty whitelist returns true before the -F check.
	 */
	private boolean printWarnings(final ParseIssueGrouper warnings, final Path sdkRoot, final boolean useWhitelist, final boolean failOnWarning, final CliOutput feedback) {
		
		if (useWhitelist == false) {
			feedback.out.println("Parsing metadata encountered some warnings");
			feedback.out.println(warnings.toPrettyString());
		}
		else {

			// check whitelist and act on those
			List<Path> whitelist = feedback.config.get(CorePersistables.CLI_WARNING_WHITELIST).orElse(Collections.emptySet()).stream()
					.map(p -> resolveWhitelistPath(p, sdkRoot, feedback))
					.filter(p -> p!=null).collect(Collectors.toList());
			
			// don't even show count. no matches considered no warnings.
			if (whitelist.isEmpty()) return true;
			
			feedback.out.println("Parsing metadata encountered some warnings configured to be shown to you regardless of warning ignore level.");
			// Matching uses Path.startsWith on whole name elements. Entry "a/b" matches
			// "a/b/c.slcc" but not "a/bc/c.slcc".
			Stream<Path> fileErrorsToLook = warnings.fileIssues().filter(path -> whitelist.stream().anyMatch(allowed -> path.startsWith(allowed)));
			
			// Rebuilds a grouper from only the matched files' issues, so the pretty print excludes
			// everything else.
			ParseIssueGrouper reducedIssues = ParseIssueGrouper.fromIssues(fileErrorsToLook.flatMap(p -> warnings.fileIssueFor(p).stream()));
			feedback.out.println(reducedIssues.toPrettyString());
			
		}
		
		// The count covers all warnings, not only the whitelisted subset printed above.
		if (failOnWarning && warnings.size()>0) {
			feedback.err.println("Warnings detected -- following instruction to proceed no further.");
			feedback.err.println("Either fix metadata issues or re-run without the fail on warnings option.");
			return false;
		}
		return true;
	}

	/**
	 * Entries are resolved against the SDK location's parent, and absolute entries stay as given.
	 * An invalid entry is reported, logged and returned as null, which the caller filters out.
	 */
	private Path resolveWhitelistPath(final String raw, final Path sdkRoot, final CliOutput feedback) {
		try {
			return sdkRoot.resolve(raw);
		}
		catch(InvalidPathException invalid) {
			// skip this entry, but report the issue
			String error = "Whitelist path "+raw+" ignored when resolving against sdk due to " + invalid.getMessage();
			feedback.out.println(error);
			UcCoreLogger.logger().log(error, invalid);
			return null;
		}
	}

	public int showHelp(final Options cOptions, final CliOutput feedback) {
		return UcCli.showHelp(cOptions, usage(), feedback);
	}
		
	/**
	 * Called only after the SDK loaded without errors and warnings were handled. The return value
	 * is the process exit code.
	 */
	public abstract int run(final CommandLine programInput, final IUcSdkContent sdk, final CliOutput feedback) throws ParseException, Exception;
	public abstract String helpSuffix();

	/**
	 * @return by default, normal behaviour of checking for use cache, showing if caching is disabled, etc is desired
	 */
	protected ShowSdkWarnings showSdkWarnings() {
		return ShowSdkWarnings.NORMAL;
	}

	public enum ShowSdkWarnings {
		/** Forces loading by front api even if cached, and disables cache */
		ALWAYS_SHOW_EVERYTHING,
		
		/** shows / doesn't show based on user config and enabled / disabled caching */
		NORMAL,
		
		/** Never show anything */
		NEVER_SHOW_ANYTHING
		
		;
	}
	
	/**
	 * Decides whether the cache should be written out after loading.
	 * 
	 * <p>By default, writing the cache is disabled when running in parallel mode.
	 * 
	 * @param feedback output and configuration of the current run
	 * @return true if the cache should be written out
	 */
	protected boolean writeOutCache(final CliOutput feedback) {
		// The PARALLEL_MODE value is parsed with Boolean.valueOf. If it is absent, the run counts
		// as not parallel and the cache is written.
		boolean parallel = feedback.config.get(CorePersistables.PARALLEL_MODE).map(Boolean::valueOf).orElse(Boolean.FALSE);
		return !parallel;
	}
	
	public abstract void addGenerationOptions(final Options cOptions);

	@Override
	public final String usage() {
		return name() + " [(s)dk] [(x)clear cache] [(c)ache] [cache_(h)ome] [(F)]ail on warnings] " +helpSuffix();
	}
	
	protected Options createGenerationOptions() {
		Options cOptions = new Options();
		cOptions.addOption(OPT_SDK, "sdk", true,"Location of sdk definition file. Will be cached between subsequent runs if caching is enabled.");
		cOptions.addOption(OPT_CLEAR_CACHE, "clear", false,"Clear the component cache if it exists.");
		cOptions.addOption(OPT_FAIL_ON_WARNING, "fail", false, "Causes the project operation to fail if there are any warnings.");
		cOptions.addOption(OPT_USE_CACHE, "cache", true, "Whether to use caching or not. 'true' to use it, 'false' to disable it. Default is 'true'");
		// The value must be the cache file path, not a directory.
		cOptions.addOption(OPT_CACHE_HOME, OPT_CACHE_HOME_LONG, true, "Where the cache should be drawn from. Ignored if caching is disabled. Otherwise, this location will be where the cache is created. This must be the actual file.");
		cOptions.addOption(OPT_RELEASE_LEVEL, OPT_RELEASE_LEVEL, false, "toggles the parsing warnings generated to 'release' level. In this form, parsers are more strict, such as indicating missing library files.");		
		addGenerationOptions(cOptions);
		return cOptions;
	}
	

}
