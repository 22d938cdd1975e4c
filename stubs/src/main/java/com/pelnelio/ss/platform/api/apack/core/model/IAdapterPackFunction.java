// Stand-in for the host platform: one function of an adapter pack.
package com.pelnelio.ss.platform.api.apack.core.model;

import java.util.Collection;

public interface IAdapterPackFunction {

    FunctionType type();

    /** The names of the function's arguments. */
    Collection<String> arguments();

    /** Where the function may be used (e.g. the CLI). */
    String compatibility();
}
