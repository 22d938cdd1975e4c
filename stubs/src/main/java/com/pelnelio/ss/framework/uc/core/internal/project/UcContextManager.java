// Stand-in for the host platform: keeps the open contexts by generation directory and shuts them down.
package com.pelnelio.ss.framework.uc.core.internal.project;

import com.pelnelio.ss.framework.uc.core.api.context.IUcContext;
import com.pelnelio.ss.framework.uc.core.internal.context.UcContext;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class UcContextManager implements IUcContextManagerInternal {
    public static final UcContextManager INSTANCE = new UcContextManager();

    private final Map<File, IUcContext> contexts = new ConcurrentHashMap<>();

    private UcContextManager() {
    }

    /** Keeps the context under its generation directory; an existing one is replaced only when asked. */
    public void putNewContext(File generationDirectory, UcContext context, boolean replaceIfExisting) {
        File key = generationDirectory.getAbsoluteFile();
        IUcContext previous = replaceIfExisting ? contexts.put(key, context) : contexts.putIfAbsent(key, context);
        if (previous != null && previous != context && replaceIfExisting) {
            closeQuietly(previous);
        }
    }

    /** The context kept under the generation directory; null when there is none. */
    public IUcContext find(File generationDirectory) {
        return contexts.get(generationDirectory.getAbsoluteFile());
    }

    @Override
    public void shutdownContext(IUcContext context) {
        contexts.values().removeIf(c -> c == context);
        closeQuietly(context);
    }

    private static void closeQuietly(IUcContext context) {
        if (context instanceof AutoCloseable) {
            try {
                ((AutoCloseable) context).close();
            } catch (Exception e) {
                // a context that cannot close is dropped all the same
            }
        }
    }
}
