package com.pelnelio.uc.cli.interactive.internal;

import com.pelnelio.uc.cli.interactive.common.InteractiveSessionContext;
import com.pelnelio.uc.cli.interactive.common.SdkLoader;

public class InternalSdkLoader {

    /**
     * Loads the framework, verifies it and updates the context with the loaded
     * framework.
     *
     * @param frameworkLocation location of the sdk-root of the framework
     * @param context the interactive session context used to get the working directory and to inform of the
     *  loaded framework
     * @return true if loaded and set in the context, false if encountered errors that prevent loading
     */
    public static boolean handleFrameworkLoad(String frameworkLocation, InteractiveSessionContext context) {
        // The context's framework is replaced only when the loader returns one. On failure the
        // previous framework stays and false is returned.
        return SdkLoader.loadAndVerifySdk(
                context.currentDirectory(), frameworkLocation, context.cacheFile(), context.feedback())
                .map(framework -> {
                    context.setFramework(framework);
                    return true;
                }).orElse(false);
    }
}
