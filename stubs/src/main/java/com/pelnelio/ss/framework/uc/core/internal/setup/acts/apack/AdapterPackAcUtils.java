// Stand-in for the host platform: names, descriptions and runs of adapter pack functions.
package com.pelnelio.ss.framework.uc.core.internal.setup.acts.apack;

import com.pelnelio.ss.framework.uc.core.api.log.IUnifiedLogger;
import com.pelnelio.ss.platform.api.apack.core.model.FunctionType;
import com.pelnelio.ss.platform.api.apack.core.model.IAdapterPack;
import com.pelnelio.ss.platform.api.apack.core.model.IAdapterPackFunction;
import com.pelnelio.ss.platform.api.apack.core.model.external.ExternalAdapterPack;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public final class AdapterPackAcUtils {
    /** The function a pack offers for project generation. */
    public static final FunctionType FUNCTION_UC_GENERATE = FunctionType.make("uc_generate");

    private AdapterPackAcUtils() {
    }

    /** The pack's command name: its id, lower case, other characters as '_'. */
    public static String cliKey(IAdapterPack apack) {
        return apack.id().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_\\-]", "_");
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
        return runApackJob((ExternalAdapterPack.Function) function, arguments, out, err, workingDirectory);
    }

    /**
     * Runs the function's command in the working directory (else the pack's folder), the program resolved against
     * the pack's folder when it is there, with {@code --<name> <value>} appended for each of the function's arguments
     * that is given; the tool's output goes to out and err. Returns the tool's exit code.
     */
    private static Integer runApackJob(ExternalAdapterPack.Function function, Map<String, Object> arguments, PrintStream out,
            PrintStream err, Path workingDirectory) {
        List<String> command = new ArrayList<>(function.command());
        File program = new File(function.root(), command.get(0));
        if (program.isFile()) {
            command.set(0, program.getAbsolutePath());
        }
        for (String argument : function.arguments()) {
            if (arguments.containsKey(argument)) {
                command.add("--" + argument);
                command.add(String.valueOf(arguments.get(argument)));
            }
        }
        ProcessBuilder builder = new ProcessBuilder(command)
                .directory(workingDirectory != null ? workingDirectory.toFile() : function.root());
        try {
            Process process = builder.start();
            process.getOutputStream().close();
            Thread errCopy = new Thread(() -> copy(process.getErrorStream(), err));
            errCopy.start();
            copy(process.getInputStream(), out);
            errCopy.join();
            return process.waitFor();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    private static void copy(InputStream in, PrintStream to) {
        try (in) {
            in.transferTo(to);
            to.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
