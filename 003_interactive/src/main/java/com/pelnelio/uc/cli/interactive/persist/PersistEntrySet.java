package com.pelnelio.uc.cli.interactive.persist;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

@FunctionalInterface
public interface PersistEntrySet extends PersistEntry<Set<String>> {
  /**
   * Empty entries are dropped: "a,,b" gives ["a", "b"], " a , b" gives ["a", "b"] and "" gives [].
   */
  Splitter CSV_SPLITTER = Splitter.on(',').trimResults().omitEmptyStrings();

  @Override
  default Optional<Set<String>> get(IPersistedCliConfig raw) {
    // A missing key reads as absent.
    String data = raw.getRaw(id());
    if (data == null) return Optional.empty();

    // ImmutableSet keeps first-seen order and drops duplicates, so "a,a" reads back as one item.
    ImmutableSet.Builder<String> builder = ImmutableSet.<String>builder();
    CSV_SPLITTER.split(data).forEach(i -> builder.add(i));
    ImmutableSet<String> set = builder.build();
    // A stored value that splits into no items reads as absent, the same as a missing key.
    if (set.isEmpty()) return Optional.empty();
    // A mutable copy in the same order, so callers may edit the set and store it back.
    return Optional.<Set<String>>of(new LinkedHashSet<>(set));
  }

  @Override
  default void set(Set<String> data, IPersistedCliConfig raw) {
    // Written in the set's iteration order.
    raw.setRaw(id(), data.stream().collect(Collectors.joining(",")));
  }
}
