// Stand-in for the host platform: names, descriptions and runs of adapter pack functions.
package com.pelnelio.ss.framework.uc.core.internal.setup.acts.apack;

import com.pelnelio.ss.framework.uc.core.api.log.IUnifiedLogger;
import com.pelnelio.ss.platform.api.apack.core.model.FunctionType;
import com.pelnelio.ss.platform.api.apack.core.model.IAdapterPack;
import com.pelnelio.ss.platform.api.apack.core.model.IAdapterPackFunction;

import java.io.PrintStream;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.Locale;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public final class AdapterPackAcUtils {
    /** The function a pack offers for project generation. */
    public static final FunctionType FUNCTION_UC_GENERATE = FunctionType.make("uc_generate");

    private AdapterPackAcUtils() {
    }

    /** The pack's command name: its folder name (else its label), lower case, other characters as '_'. */
    public static String cliKey(IAdapterPack apack) {
        String name = apack.root() != null ? apack.root().getName() : apack.label();
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_\\-]", "_");
    }

    public static String cliDescription(IAdapterPack apack) {
        return apack.label() != null ? apack.label() : cliKey(apack);
    }

    /** The function's description, or that of one of its arguments when argument is given. */
    public static String description(IAdapterPackFunction function, String argument) {
        if (argument == null) {
            return "Runs the " + function.type().id() + " function.";
        }
        return "The " + argument + " argument of the " + function.type().id() + " function.";
    }

    public static Integer runApackJob(IAdapterPackFunction function, Map<String, Object> arguments, PrintStream out,
            PrintStream err, IUnifiedLogger logger) throws ParseException {
        return runApackJob(function, arguments, out, err, logger, null, null);
    }

    public static Integer runApackJob(IAdapterPackFunction function, Map<String, Object> arguments, PrintStream out,
            PrintStream err, IUnifiedLogger logger, Path workingDirectory, IProgressMonitor monitor) throws ParseException {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
