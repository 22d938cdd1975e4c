package com.pelnelio.uc.cli.interactive.persist;

import com.google.common.collect.ImmutableSet;
import com.pelnelio.uc.cli.interactive.common.CliUtility;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

@FunctionalInterface
public interface PersistEntrySet extends PersistEntry<Set<String>> {
  @Override
  default Optional<Set<String>> get(IPersistedCliConfig raw) {
    // A missing key reads as absent.
    String data = raw.getRaw(id());
    if (data == null) return Optional.empty();

    // ImmutableSet keeps first-seen order and drops duplicates, so "a,a" reads back as one item.
    ImmutableSet.Builder<String> builder = ImmutableSet.<String>builder();
    CliUtility.CSV_SPLITTER.split(data).forEach(i -> builder.add(i));
    ImmutableSet<String> set = builder.build();
    // A stored value that splits into no items reads as absent, the same as a missing key.
    if (set.isEmpty()) return Optional.empty();
    return Optional.<Set<String>>of(set);
  }

  @Override
  default void set(Set<String> data, IPersistedCliConfig raw) {
    // Written in the set's iteration order.
    String entry = data.stream().collect(Collectors.joining(","));
    raw.setRaw(id(), entry);
  }
}
