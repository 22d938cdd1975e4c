/*
 * Prints the session's current directory, the base that commands such as project and validate use
 * to resolve relative path arguments. It needs no framework or project.
 */
package com.pelnelio.uc.cli.interactive.operation;

import com.pelnelio.uc.cli.interactive.common.InteractiveSessionContext;

public enum OpPwd implements Operation {
    INSTANCE;

    @Override
    public void perform(String args, InteractiveSessionContext context) {
        context.terminal().writer().println(context.currentDirectory().toString());
    }

    @Override
    public String id() {
        return "pwd";
    }

    @Override
    public String description() {
        return "Determine the current working directory of this interactive session.";
    }

}
