/*
 * Defines a typed config entry whose id keys the raw store; clearing removes that key.
 */
package com.pelnelio.uc.cli.interactive.persist;

import java.util.Optional;

public interface PersistEntry<T> {
  Optional<T> get(IPersistedCliConfig raw);
  void set(T data, IPersistedCliConfig raw);
  String id();

  default void clear(IPersistedCliConfig raw) {
    raw.clearRaw(id());
  } 
}
