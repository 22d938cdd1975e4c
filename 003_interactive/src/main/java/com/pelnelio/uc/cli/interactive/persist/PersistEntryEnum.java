package com.pelnelio.uc.cli.interactive.persist;

import java.util.Optional;

/**
 * An entry holding one constant of an enum, stored by its name.
 */
public record PersistEntryEnum<E extends Enum<E>>(String id, Class<E> type) implements PersistEntry<E> {
  @Override
  public Optional<E> get(IPersistedCliConfig raw) {
    // A missing key reads as absent.
    String data = raw.getRaw(id());
    if (data == null) return Optional.empty();
    return Optional.of(Enum.valueOf(type, data));
  }

  @Override
  public void set(E data, IPersistedCliConfig raw) {
    raw.setRaw(id(), data.name());
  }
}
