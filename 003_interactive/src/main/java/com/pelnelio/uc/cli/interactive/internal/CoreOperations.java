/*
 * Registry of the commands available in the interactive console. A fixed array of singleton
 * operations drives three things: listing their ids, looking one up by exact id, and printing its
 * description and help. The array order is the order ids are listed and the order lookups try
 * them.
 */
package com.pelnelio.uc.cli.interactive.internal;

import com.pelnelio.uc.cli.interactive.common.InteractiveSessionContext;
import com.pelnelio.uc.cli.interactive.operation.OpConfiguration;
import com.pelnelio.uc.cli.interactive.operation.OpDeselect;
import com.pelnelio.uc.cli.interactive.operation.OpEditor;
import com.pelnelio.uc.cli.interactive.operation.OpExamine;
import com.pelnelio.uc.cli.interactive.operation.OpFilter;
import com.pelnelio.uc.cli.interactive.operation.OpFind;
import com.pelnelio.uc.cli.interactive.operation.OpGenerate;
import com.pelnelio.uc.cli.interactive.operation.OpIssues;
import com.pelnelio.uc.cli.interactive.operation.OpProject;
import com.pelnelio.uc.cli.interactive.operation.OpPwd;
import com.pelnelio.uc.cli.interactive.operation.OpReload;
import com.pelnelio.uc.cli.interactive.operation.OpSave;
import com.pelnelio.uc.cli.interactive.operation.OpSdk;
import com.pelnelio.uc.cli.interactive.operation.OpSelect;
import com.pelnelio.uc.cli.interactive.operation.OpShowAvailable;
import com.pelnelio.uc.cli.interactive.operation.OpSummary;
import com.pelnelio.uc.cli.interactive.operation.OpValidate;
import com.pelnelio.uc.cli.interactive.operation.OpValidateProject;
import com.pelnelio.uc.cli.interactive.operation.Operation;

import java.io.PrintWriter;
import java.util.Arrays;

public class CoreOperations {

    private CoreOperations() {
        throw new RuntimeException("Cannot instantiate utility class CoreOperations");
    }

    /**
     * Each entry is an enum singleton. fromLine returns the first entry whose id matches, so a
     * duplicate id would hide any later entry with the same id.
     */
    private static final Operation[] coreOperations = {
        OpPwd.INSTANCE,
        OpConfiguration.INSTANCE,
        OpValidate.INSTANCE,
        OpSdk.INSTANCE,
        OpExamine.INSTANCE,
        OpFilter.INSTANCE,
        OpFind.INSTANCE,
        OpEditor.INSTANCE,
        OpReload.INSTANCE,
        OpProject.INSTANCE,
        OpSelect.INSTANCE,
        OpDeselect.INSTANCE,
        OpShowAvailable.INSTANCE,
        OpValidateProject.INSTANCE,
        OpGenerate.INSTANCE,
        OpSave.INSTANCE,
        OpSummary.INSTANCE,
        OpIssues.INSTANCE,
    };

    /**
     * Returns a copy, so callers cannot reorder or replace entries of the shared array; the
     * Operation objects themselves are the same singletons.
     */
    public static Operation[] coreOperations() {
        return Arrays.copyOf(coreOperations, coreOperations.length);
    }

    public static void showOperations(InteractiveSessionContext context) {
        PrintWriter writer = context.terminal().writer();
        for (Operation op: coreOperations) {
            writer.println(op.id());
        }
    }

    /**
     * Looks up the operation by exact id. For example, 'find' prints OpFind's description followed
     * by its printHelp output, while 'Find' or 'find x' prints Unknown command.
     */
    public static void showHelpFor(String operation, InteractiveSessionContext context) {
        Operation op = fromLine(operation);
        PrintWriter writer = context.terminal().writer();
        if (op != null) {
            writer.println(op.description());
            op.printHelp(operation, context);
        } else {
            writer.println("Unknown command " + operation);
        }
    }


    /**
     * Case-sensitive whole-string match against each id in array order. Returns null rather than
     * throwing when nothing matches; a null line throws NullPointerException.
     */
    public static Operation fromLine(String line) {
        for (Operation op: coreOperations) {
            if (line.equals(op.id())) {
                return op;
            }
        }
        return null;
    }

}
