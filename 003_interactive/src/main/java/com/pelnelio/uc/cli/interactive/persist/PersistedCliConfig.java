/*
 * Keeps CLI settings in a Properties table loaded once from cli.config in .uc/cli under the user's
 * home directory, creating the file and its folders when absent. Reads, writes and clears change
 * only the in-memory table; persist must be called to write the whole table back, replacing the
 * file's contents.
 */
package com.pelnelio.uc.cli.interactive.persist;

import com.pelnelio.java.utils.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;

public enum PersistedCliConfig implements IPersistedCliConfig {
  INSTANCE;

  private static final String CONFIG_FILE = "cli.config";

  private PersistedCliConfig() {
    // A failure here is only logged, so the CLI keeps running with whatever was read before it,
    // possibly nothing.
    try {
      Path cliConfig = configFile(); 
      if (!Files.exists(cliConfig)) {
        Files.createDirectories(cliConfig.getParent());
        Files.createFile(cliConfig);
      }

      try (InputStream is = Files.newInputStream(cliConfig)) {
        props.load(is);
      }
    } catch (IOException e) {
      Log.error("Unable to read configuration file for command line due to: " + e.getMessage(), e);
    }
  }

  private Path defaultCliDir() {
    return Paths.get(System.getProperty("user.home")).resolve(".uc/cli");
  }

  private Path configFile() {
    return defaultCliDir().resolve(CONFIG_FILE);
  }

  @Override
  public String getRaw(String id) {
    return props.getProperty(id);
  }

  @Override
  public void setRaw(String id, String data) {
    props.setProperty(id, data);
  }

  @Override
  public void clearRaw(String id) {
    props.remove(id);
  }

  @Override
  public void persist() throws IOException {
    try (OutputStream os = Files.newOutputStream(configFile())) {
      props.store(os, "UC Cli Configuration File");
    }
  }

  @Override
  public String print() {
    StringBuilder builder = new StringBuilder();
    builder.append("Application-Level Config File: " + configFile()).append(System.lineSeparator());
    for (Map.Entry<Object, Object> prop : props.entrySet()) {
      // Keys are left-aligned and padded to 28 characters; entries appear in the table's own
      // order, not sorted.
      builder.append(String.format("%-28s: %s", prop.getKey(), printOption(prop.getValue())));
      builder.append(System.lineSeparator());
    }

    return builder.toString();
  }

  private static <T> String printOption(Object opt) {
    if (opt != null) return opt.toString();
    return "Not Set";
  }

  /**
   * Field initializers run before the constructor body, so this table exists when the constructor
   * loads into it.
   */
  private final Properties props = new Properties();
}
