package com.pelnelio.uc.cli.interactive.persist;

public class CorePersistables {
  /**
   * Each lambda supplies id(), which is the key in the config file, so renaming a string makes
   * existing saved values unreadable.
   */
  public static PersistEntryString SDK = () -> "sdk";
  public static PersistEntryString TOOLCHAIN = () -> "toolchain";
  public static PersistEntryString PROJECT = () -> "project";
  public static PersistEntrySet OUTPUT_TYPES = () -> "output_types";
  public static PersistEntryString EXTERNAL_APP_EDITOR = () -> "external_editor";
}
