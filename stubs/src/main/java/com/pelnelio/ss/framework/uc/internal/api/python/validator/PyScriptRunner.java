// Stand-in for the host platform: runs Python validation scripts in Jython against a project object.
package com.pelnelio.ss.framework.uc.internal.api.python.validator;

import com.pelnelio.ss.framework.uc.api.python.validator.ConfigValidationIssue;
import com.pelnelio.ss.framework.uc.core.api.comp.ValidationScript;
import com.pelnelio.ss.framework.uc.core.api.log.IUnifiedLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Properties;

import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.core.PyStringMap;
import org.python.core.PySystemState;
import org.python.util.PythonInterpreter;

/**
 * One interpreter for a run. A script is module code run with the global {@code project}; when it
 * defines a function {@code validate}, that is then called as {@code validate(project)}. Libraries
 * are imported by their names ({@code import <name>}). A Python error (or an unreadable script)
 * becomes an ERROR issue of type PYTHON_ERROR pointing at the script.
 */
public final class PyScriptRunner implements AutoCloseable {
    static {
        Properties properties = new Properties();
        properties.setProperty("python.import.site", "false");
        properties.setProperty("python.cachedir.skip", "true");
        properties.setProperty("python.console.encoding", "UTF-8");
        PythonInterpreter.initialize(System.getProperties(), properties, new String[0]);
    }

    /** Finds the libraries by name when a script imports them, so they load in the order they need each other. */
    private static final String LIBRARY_IMPORTER = String.join("\n",
            "import imp, sys",
            "class _ValidationLibraries(object):",
            "    def __init__(self, files):",
            "        self.files = files",
            "    def find_module(self, name, path=None):",
            "        return self if name in self.files else None",
            "    def load_module(self, name):",
            "        if name not in sys.modules:",
            "            module = imp.new_module(name)",
            "            module.__file__ = self.files[name]",
            "            sys.modules[name] = module",
            "            try:",
            "                execfile(self.files[name], module.__dict__)",
            "            except:",
            "                del sys.modules[name]",
            "                raise",
            "        return sys.modules[name]",
            "sys.meta_path.append(_ValidationLibraries(_files))",
            "del _files");

    private final PythonInterpreter python = new PythonInterpreter(null, new PySystemState());
    private final PyProjectValidation project;
    private final IUnifiedLogger logger;

    public PyScriptRunner(Collection<ValidationScript> libraries, PyProjectValidation project, IUnifiedLogger logger) {
        this.project = project;
        this.logger = logger;
        PyDictionary files = new PyDictionary();
        libraries.forEach(library -> files.__setitem__(Py.newString(library.name()), Py.newString(library.script().toString())));
        python.set("_files", files);
        python.exec(LIBRARY_IMPORTER);
    }

    public void run(ValidationScript script) {
        PyStringMap globals = new PyStringMap();
        globals.__setitem__("__name__", Py.newString(script.name()));
        globals.__setitem__("__file__", Py.newString(script.script().toString()));
        globals.__setitem__("project", Py.java2py(project));
        try {
            python.setLocals(globals);
            python.exec(python.compile(Files.readString(script.script()), script.script().toString()));
            PyObject validate = globals.__finditem__("validate");
            if (validate != null && validate.isCallable()) {
                validate.__call__(Py.java2py(project));
            }
        } catch (PyException e) {
            String traceback = e.traceback == null ? null : e.traceback.dumpStack().stripTrailing();
            report(script, "Python error: " + Py.formatException(e.type, e.value).strip(), traceback, e);
        } catch (IOException e) {
            report(script, "cannot read the validation script: " + e, null, e);
        }
    }

    private void report(ValidationScript script, String problem, String description, Exception cause) {
        logger.internalWarning("Validation script " + script.script() + ": " + problem, cause);
        project.genericError(new ConfigValidationIssue(ConfigValidationIssue.ErrorType.PYTHON_ERROR, problem,
                () -> script.script().getFileName().toString(), description, null, ConfigValidationIssue.Severity.ERROR));
    }

    @Override
    public void close() {
        python.close();
    }
}
