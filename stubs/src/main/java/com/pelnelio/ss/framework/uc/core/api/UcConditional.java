// Stand-in for the host platform: the plain IConditional, equal on data and conditions.
package com.pelnelio.ss.framework.uc.core.api;

import java.util.List;

public record UcConditional<T>(T data, List<String> conditions) implements IConditional<T> {

    public UcConditional {
        conditions = List.copyOf(conditions);
    }

    /** The data, and " if " with the condition expression when it has conditions. */
    @Override
    public String toString() {
        return isUnconditional() ? String.valueOf(data) : data + " if " + conditionExpression();
    }
}
