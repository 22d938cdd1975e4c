package com.pelnelio.java.utils.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public final class PelnelioThreadFactory {

    private String namePattern;
    private boolean isDaemon = false;

    public static PelnelioThreadFactory withName(String baseThreadName) {
        PelnelioThreadFactory factory = new PelnelioThreadFactory();
        factory.namePattern = baseThreadName;
        return factory;
    }

    public PelnelioThreadFactory setDaemon(boolean isDaemon) {
        this.isDaemon = isDaemon;
        return this;
    }
    
    public ThreadFactory create() {
        return new ThreadFactory() {
            private final AtomicLong count = new AtomicLong(0);

            @Override
            public Thread newThread(Runnable r) {
                // Numbering starts at 0 for each create() call, so two factories from one builder
                // both produce "-0" names.
                Thread thread =  new Thread(r, namePattern + "-" + count.getAndIncrement());
                // The daemon flag is read per thread, so calling setDaemon after create() still
                // affects threads made later.
                thread.setDaemon(isDaemon);
                return thread;
            }
        };
    }

    private PelnelioThreadFactory() {
    }
}
