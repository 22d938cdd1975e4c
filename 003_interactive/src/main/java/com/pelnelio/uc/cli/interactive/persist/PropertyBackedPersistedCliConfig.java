package com.pelnelio.uc.cli.interactive.persist;

import com.pelnelio.java.utils.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

/**
 * A config in a given properties file (the --cli-config option), kept like {@link PersistedCliConfig}
 * keeps the user's one: read once here, changed in memory, written back by persist().
 */
public class PropertyBackedPersistedCliConfig implements IPersistedCliConfig {

  private final Path configFile;
  private final Properties props = new Properties();

  /**
   * A file that does not exist yet reads as empty; persist() creates it.
   */
  public PropertyBackedPersistedCliConfig(Path configFile) {
    this.configFile = configFile;
    if (Files.exists(configFile)) {
      try (InputStream is = Files.newInputStream(configFile)) {
        props.load(is);
      } catch (IOException e) {
        Log.error("Unable to read configuration file " + configFile + " due to: " + e.getMessage(), e);
      }
    }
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
    if (configFile.getParent() != null) {
      Files.createDirectories(configFile.getParent());
    }
    try (OutputStream os = Files.newOutputStream(configFile)) {
      props.store(os, "UC Cli Configuration File");
    }
  }

  @Override
  public String print() {
    StringBuilder builder = new StringBuilder();
    builder.append("Config File: " + configFile).append(System.lineSeparator());
    for (Map.Entry<Object, Object> prop : props.entrySet()) {
      // Key padded to 28 columns so values line up.
      builder.append(String.format("%-28s: %s", prop.getKey(), prop.getValue()));
      builder.append(System.lineSeparator());
    }
    return builder.toString();
  }
}
