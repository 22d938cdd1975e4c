/*
 * An sdk operation whose run does no work of its own and always returns EXIT_OK. Its effect comes
 * from the sdk load that happens before run, together with writeOutCache answering true.
 */
package com.pelnelio.uc.cli.internal.cli;

import com.pelnelio.ss.framework.uc.core.api.context.IUcSdkContent;
import com.pelnelio.uc.cli.interactive.common.CliOutput;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.eclipse.equinox.app.IApplication;

/**
 * Operation to explicitly update cache
 *
 */
public class UcCliCacheUpdate extends UcCliSdkOperation {

    public UcCliCacheUpdate() {
        super();
    }

    @Override
    public String name() {
        return "cache_update";
    }

    @Override
    public String description() {
        return "Loads up the sdk, and updates the cache if needed. Performs no other operation. The request to "
                + "update the cache can be augmented with a path to a cache file. This is the only operation that "
                + "updates a cache file when -p parallel is requested.";
    }

    @Override
    public int run(CommandLine programInput, IUcSdkContent sdk, CliOutput feedback)
            throws ParseException, Exception {
        // the engine loading the sdk will update the cache as needed
        return IApplication.EXIT_OK;
    }

    /**
     * Answers true whatever feedback holds. Per the description, this is what lets this operation
     * write the cache file even in parallel mode.
     */
    @Override
    public boolean writeOutCache(CliOutput feedback) {
        return true;
    }

    @Override
    public String helpSuffix() {
        return "";
    }

    @Override
    public void addGenerationOptions(Options cOptions) {
        // nothing to add; everything standard
    }

}
