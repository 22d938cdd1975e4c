/*
 * Declares a string store keyed by entry id; the typed get, set and clear pass to the entry, which
 * converts raw strings.
 */
package com.pelnelio.uc.cli.interactive.persist;

import java.io.IOException;
import java.util.Optional;

public interface IPersistedCliConfig {
  String getRaw(String id);
  void setRaw(String id, String data);
  void clearRaw(String id);

  default <T> void set(PersistEntry<T> e, T data) {
    e.set(data, this);
  }

  default <T> void clear(PersistEntry<T> e) {
    e.clear(this);
  }

  default <T> Optional<T> get(PersistEntry<T> e) {
    return e.get(this);
  }

  void persist() throws IOException;

  String print();

  /**
   * Returns the shared no-op store, whose reads are always empty.
   */
  static IPersistedCliConfig none() {
    return EmptyPersistedCliConfig.INSTANCE;
  }
}
