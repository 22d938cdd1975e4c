/*
 * Picocli mixin exposing a single --force flag.
 */
package com.pelnelio.uc.cli.internal.command.mixin;

import picocli.CommandLine;

public class CliForce {
  @CommandLine.Option(names = "--force", description = {
      "Forces operations to continue even in presence of validation errors. " })
  private boolean force;

  /**
   * False unless --force appears on the command line.
   */
  public boolean forceOperations() {
    return force;
  }
}
