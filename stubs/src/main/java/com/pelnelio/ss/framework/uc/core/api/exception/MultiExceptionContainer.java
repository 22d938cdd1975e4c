// Stand-in for the host platform: several exceptions gathered into one (each is a suppressed exception of it).
package com.pelnelio.ss.framework.uc.core.api.exception;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class MultiExceptionContainer extends Exception {

    private static final long serialVersionUID = 1L;

    private MultiExceptionContainer(List<Exception> exceptions) {
        super(exceptions.size() + " exception(s): " + exceptions.get(0).getMessage(), exceptions.get(0));
        exceptions.stream().skip(1).forEach(this::addSuppressed);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private final List<Exception> exceptions = new ArrayList<>();

        public Builder add(Exception exception) {
            exceptions.add(exception);
            return this;
        }

        /** Hands the gathered exceptions, as one, to the consumer; does nothing when none was added. */
        public void ifExcept(Consumer<? super MultiExceptionContainer> consumer) {
            if (!exceptions.isEmpty()) {
                consumer.accept(new MultiExceptionContainer(exceptions));
            }
        }
    }
}
