/*
 * Implements a hidden picocli command that supports only its `version` option and reports the
 * version by running a function of an adapter pack. It returns 1 when custom external tools are
 * defined or when `version` was not given. Otherwise it takes the loaded SDK's id, looks up the
 * setup registered as apack_zclConfigurator, and asks it for the adapter pack for that id. It then
 * runs the pack's `version` function and returns that function's exit code. A missing pack, a
 * missing function or any exception during the run gives 1.
 */
package com.pelnelio.uc.cli.internal.command;

import com.pelnelio.java.utils.function.Caster;
import com.pelnelio.ss.framework.uc.api.core.IAdapterPackAc;
import com.pelnelio.ss.framework.uc.core.api.setup.SetupId;
import com.pelnelio.ss.framework.uc.core.api.setup.UcSetupModel;
import com.pelnelio.ss.framework.uc.core.internal.setup.acts.apack.AdapterPackAcUtils;
import com.pelnelio.ss.platform.api.apack.core.model.FunctionType;
import com.pelnelio.ss.platform.api.apack.core.model.IAdapterPack;
import com.pelnelio.ss.platform.api.apack.core.model.IAdapterPackFunction;
import com.pelnelio.ss.platform.api.descriptor.core.IDescribableVersionedEntity;
import com.pelnelio.uc.cli.internal.command.mixin.BaseOptions;
import com.pelnelio.uc.cli.internal.command.mixin.CliExternalTools;
import com.pelnelio.uc.cli.internal.command.mixin.CliSdk;
import com.pelnelio.uc.cli.internal.command.mixin.CliSlcSdk;
import com.pelnelio.uc.cli.internal.model.ICliOutput;
import com.pelnelio.uc.cli.internal.model.SdkDescriptorWithPath;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.Option;
import picocli.CommandLine.ParentCommand;

@Command(name = "zclConfigurator",
        hidden = true,
        description = "Temporary command to show the Zap version info to prevent GSDK build failures.")
public class UcCliZclConfiguratorTemp implements Callable<Integer> {
	
	@Mixin private BaseOptions cliConfig;
	
	@Mixin private CliExternalTools cliExtTools;
	
    @Mixin
    private CliSdk sdkCmd;
	
	@Mixin private CliSlcSdk ptcSdk;
    
    
    @ParentCommand private CliRoot root;
    
    /**
     * The option name has no leading dashes, so the flag is set by the bare word `version` on the
     * command line.
     */
    @Option(names = "version")
    boolean versionCmd;

    @Override public Integer call() {
        ICliOutput feedback = root.feedback(cliConfig);
        
        
        // The external-tools check comes before the option check, so a run with custom tools
        // defined is rejected even when `version` was given.
        if (cliExtTools.customsDefined()) {
        	feedback.err().println(
        			"zclConfigurator command is not supported using SLT frameworks. Please use `adapter-packs`");
        	return 1;
        }
        
        if (!versionCmd) {
        	feedback.err().println("Only the 'version' command is supported for 'zclConfigurator'");
        	return 1;
        }
        
        return runZapVersioning(feedback);
    }
    
    private Integer runZapVersioning(final ICliOutput feedback) {
    	//this code is extremely implementation knowledgable.  This is why this is a TEMPORARY shallow code.
    	
    	String sdkId = sdkCmd.loadSdk(feedback)
    			.flatMap(SdkDescriptorWithPath::realSdk)
    			.map(IDescribableVersionedEntity::getId)
    			
    			//fall back to %none% when no SDK is loaded
    			.orElse("%none%"); 
    	

    	// If the setup is not found, or if apack returns null for this SDK id (the filter turns
    	// that null into an empty Optional), apack ends up null and the check below returns 1.
    	IAdapterPack apack = UcSetupModel.instance().setup(SetupId.get("apack_zclConfigurator"))
    			.map(Caster.with(IAdapterPackAc.class)::cast)
			    .map(p -> p.apack(sdkId))
			    .filter(Objects::nonNull)
			    .orElse(null);
    	
    	if (apack == null) {
    		feedback.err().println("No tool for 'zclConfigurator' found");
    		return 1;
    	}
    	// A null from function means the pack defines no `version` function.
    	IAdapterPackFunction versionFunc = apack.function(FunctionType.make("version"));
    	if (versionFunc == null) {
    		feedback.err().println("'zclConfigurator' tool does not define a 'version' function");
    		return 1;
    	}
    	
    	feedback.out().println(
    			"**WARNING** This API is deprecated and slated for removal! Please use `adapter-packs` instead!");
    	
    	try {
	    	// The function runs with an empty argument map, and its output and errors go straight
	    	// to the command's output and error streams.
	    	Integer exitCode =
					AdapterPackAcUtils.runApackJob(versionFunc, Map.of(), feedback.out(), feedback.err(), feedback.unifiedLogger(), null, null);
	    	
			// A nonzero exit code is returned unchanged after an error line, so the caller sees
			// the tool's own code and not 1.
			if (exitCode == 0) { return exitCode; }
			else {
				feedback.err().println("Error running command. Exit code: " + exitCode);
				return exitCode;
			}
    	} catch (Exception e) {
    		feedback.err().println("Unexpected Exception during command line processing: " + e.getMessage());
			e.printStackTrace(feedback.err());
			return 1;
    	} finally {
			// The error stream is flushed on every path, including a successful return, so that
			// messages and stack traces are written out before the method returns.
			feedback.err().flush();
    	}
    }
}
