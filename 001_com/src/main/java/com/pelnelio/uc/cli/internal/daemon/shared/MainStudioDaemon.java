package com.pelnelio.uc.cli.internal.daemon.shared;

/** A full Simplicity Studio serving the CLI. */
public enum MainStudioDaemon implements ISlcDaemon {
  INSTANCE;

  @Override
  public String daemonName() {
    return "main_studio";
  }

}
