package com.pelnelio.uc.cli.internal.command.dynamic;

import com.pelnelio.uc.cli.internal.command.UcCliOperation;
import com.pelnelio.uc.cli.internal.model.ICliOutput;

import java.util.Collection;

/**
 * Provides {@link UcCliOperation}s that can be gathered at runtime 'on-the-fly'. Multiple operations may be returned
 * for the given command line arguments.
 */
public interface IUcCliOperationProvider {
    /**
     * Builds the operations for the given arguments at call time, so one argument list may yield
     * several operations. The current output is passed so that providers can resolve paths and
     * report through the same session.
     */
    public Collection<UcCliOperation> subOperations(String[] args, ICliOutput currentOutput);
}
