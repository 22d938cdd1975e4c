/*
 * Implements the config store with no storage: every raw read returns null, so typed entries read
 * as empty, and writes, clears and persist do nothing.
 */
package com.pelnelio.uc.cli.interactive.persist;

import java.io.IOException;

public class EmptyPersistedCliConfig implements IPersistedCliConfig {

  @Override
  public String getRaw(String id) {
    return null;
  }

  @Override
  public void setRaw(String id, String data) {
  }

  @Override
  public void clearRaw(String id) {
  }

  @Override
  public void persist() throws IOException {
  }

  @Override
  public String print() {
    return "Persistence Disabled";
  }

  public static EmptyPersistedCliConfig INSTANCE = new EmptyPersistedCliConfig();
}
