/*
 * Contract for running one set of command-line arguments against an output, returning an int.
 */
package com.pelnelio.uc.cli.internal.command;

import com.pelnelio.uc.cli.internal.model.ICliOutput;

public interface ICliRunner {
  int doCommand(String[] args, ICliOutput output);
}
