// Stand-in for the host platform: the type of an adapter pack function, by id (e.g. "version").
package com.pelnelio.ss.platform.api.apack.core.model;

public record FunctionType(String id) {

    public static FunctionType make(String id) {
        return new FunctionType(id);
    }
}
