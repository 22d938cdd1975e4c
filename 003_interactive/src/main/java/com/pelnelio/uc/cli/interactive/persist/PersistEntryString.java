/*
 * Maps a string entry straight onto the raw store under its id; a missing key reads as an empty
 * Optional.
 */
package com.pelnelio.uc.cli.interactive.persist;

import java.util.Optional;

@FunctionalInterface
public interface PersistEntryString extends PersistEntry<String> {
  @Override
  default Optional<String> get(IPersistedCliConfig raw) {
    return Optional.ofNullable(raw.getRaw(id()));
  }

  @Override
  default void set(String data, IPersistedCliConfig raw) {
    raw.setRaw(id(), data);
  }
}
