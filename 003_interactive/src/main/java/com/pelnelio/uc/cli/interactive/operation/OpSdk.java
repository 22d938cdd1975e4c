/*
 * Views or loads the session framework. With no argument it prints the loaded framework's name, or
 * "No Framework Loaded". With an argument it passes the argument and the session to the internal
 * loader, which does the loading. As a plain Operation it can run before any framework is loaded.
 */
package com.pelnelio.uc.cli.interactive.operation;

import com.google.common.base.Strings;
import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.uc.cli.interactive.common.InteractiveSessionContext;
import com.pelnelio.uc.cli.interactive.internal.CliFramework;
import com.pelnelio.uc.cli.interactive.internal.InternalSdkLoader;

import java.io.PrintWriter;

public enum OpSdk implements Operation {

    INSTANCE;

    @Override
    public void perform(String args, InteractiveSessionContext context) {

        PrintWriter feedback = context.terminal().writer();

        if (Strings.isNullOrEmpty(args)) {
            feedback.println(context.framework()
                    .map(CliFramework::framework)
                    .map(IUcFramework::name)
                    .orElse("No Framework Loaded")
            );
        } else {
            InternalSdkLoader.handleFrameworkLoad(args, context);
        }

    }

    @Override
    public String id() {
        return "sdk";
    }

    @Override
    public String description() {
        return "View the current sdk, or supply an argument to loads an sdk for this session.";
    }

}
