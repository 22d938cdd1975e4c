/*
 * Checks that every stock component of the loaded sdk comes back unchanged after a round trip
 * through the cache format. run receives an sdk already loaded through the parent operation and
 * walks framework.stockComponents(). It passes each component through CACHE_CONVERT and compares
 * the copy to the original with equals. At the first mismatch it prints both versions, stops
 * checking, and returns -1. Otherwise it reports success and returns EXIT_OK.
 */
package com.pelnelio.uc.cli.internal.cli;

import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.context.IUcSdkContent;
import com.pelnelio.ss.framework.uc.core.internal.cache.ComponentProtoUtilities;
import com.pelnelio.uc.cli.interactive.common.CliOutput;
import com.pelnelio.uc.cli.interactive.common.ComponentRender;

import java.io.IOException;
import java.util.Iterator;
import java.util.function.Function;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.eclipse.equinox.app.IApplication;

/**
 * Operation to integrity test cache operation.
 *
 */
public class UcCliCacheTest extends UcCliSdkOperation {

    public UcCliCacheTest() {
        super();
    }

    @Override
    public String name() {
        return "cache_test";
    }

    @Override
    public String description() {
        return "Test cache loading integrity. Will load every component in an sdk ensure they "
                + "all come out of the cache the same way they entered. This should be run "
                + "automatically on every new build.";
    }

    @Override
    public int run(CommandLine programInput, IUcSdkContent sdk, CliOutput feedback)
            throws ParseException, Exception {
        int status = IApplication.EXIT_OK;
        // Colour rendering options, used only when a mismatch has to be printed.
        ComponentRender.PrintOptions options = new ComponentRender.PrintOptions();
        options.useColour(true);
        IUcFramework framework = sdk.framework();
        Iterator<IUcComponent> compIter = framework.stockComponents().iterator();
        while (compIter.hasNext()) {
            IUcComponent comp = compIter.next();
            IUcComponent compFromCache = CACHE_CONVERT.apply(comp);
            if (!comp.equals(compFromCache)) {
                status = -1;
                feedback.out.println("Integrity issue! Two unequal components: ");
                ComponentRender.renderComponent(comp, framework, options, feedback.out);
                ComponentRender.renderComponent(compFromCache, framework, options, feedback.out);
                // Only the first unequal pair is reported, and the components after it are not
                // checked.
                break;
            }
        }

        if (status == IApplication.EXIT_OK) {
            feedback.out.println("No cache integrity issues detected.");
        }
        return status;
    }

    /**
     * Serialises a component to its cache form and rebuilds it using the original's metaSource. An
     * IOException is wrapped in a RuntimeException because Function.apply cannot throw checked
     * exceptions, and it propagates out of run.
     */
    private static final Function<IUcComponent, IUcComponent> CACHE_CONVERT = comp -> {
        try {
            return ComponentProtoUtilities.toComponent(
                    ComponentProtoUtilities.toCacheComponent(comp), comp.metaSource());
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    };

    @Override
    public String helpSuffix() {
        return "";
    }

    @Override
    public void addGenerationOptions(Options cOptions) {
        // nothing to add aside from standard options
    }
}
