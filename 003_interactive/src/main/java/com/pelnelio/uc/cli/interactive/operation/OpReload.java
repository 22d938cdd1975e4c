/*
 * Reloads the session framework from the path the current one was loaded from, using the session
 * cache file and feedback channel. Only a successful load replaces the framework in the session.
 * On failure the old framework is kept and a message says so. It is an SdkOperation because the
 * reload path is read from the framework that is already loaded.
 */
package com.pelnelio.uc.cli.interactive.operation;

import com.pelnelio.uc.cli.interactive.common.InteractiveSessionContext;
import com.pelnelio.uc.cli.interactive.common.SdkLoader;
import com.pelnelio.uc.cli.interactive.internal.CliFramework;

import java.io.PrintWriter;
import java.util.Optional;

public enum OpReload implements SdkOperation {
    INSTANCE;

    @Override
    public void perform(String args, InteractiveSessionContext context) {

        PrintWriter writer = context.terminal().writer();

        Optional<CliFramework> newFramework =
                SdkLoader.loadAndVerifySdk(context.framework().get().path(), context.cacheFile(), context.feedback());

        if (newFramework.isPresent()) {
            context.setFramework(newFramework.get());
            writer.println("Reloaded " + newFramework.get().framework().name());
        } else {
            writer.println("There were failures reloading -- the already loaded framework remains unchanged.");
        }

    }

    @Override
    public String id() {
        return "reload";
    }

    @Override
    public String description() {
        return "reloads the current sdk. Any changes made to sdk yaml file or any .slcc files will be observed by the reloaded sdk.";
    }

}
