package com.pelnelio.uc.cli.internal.daemon.shared;

/** The CLI daemon that the launcher starts. */
public enum CliDaemon implements ISlcDaemon {
  INSTANCE;

  @Override
  public String daemonName() {
    return "slc_cli";
  }

}
