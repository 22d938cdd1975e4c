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
  /**
   * "true" or "false": whether several CLI processes may share the sdk cache, so none writes it.
   */
  public static PersistEntryString PARALLEL_MODE = () -> "parallel_mode";
  public static PersistEntryEnum<PersistWarningEnum> CLI_WARNING = new PersistEntryEnum<>("cli_warning", PersistWarningEnum.class);
  public static PersistEntrySet CLI_WARNING_WHITELIST = () -> "cli_warning_whitelist";
}
