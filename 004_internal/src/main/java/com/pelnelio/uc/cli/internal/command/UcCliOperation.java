/*
 * Contract for a named, described CLI operation that builds its command spec from output.
 */
package com.pelnelio.uc.cli.internal.command;

import com.pelnelio.uc.cli.internal.model.ICliOutput;

import picocli.CommandLine;

public interface UcCliOperation {

  String description();

  String name();

  CommandLine.Model.CommandSpec command(ICliOutput feedback) throws CommandLine.InitializationException;
}
