package com.pelnelio.uc.cli.internal.command.slt;

import com.pelnelio.ss.framework.uc.core.api.slt.ISltConfigUnit;
import com.pelnelio.ss.framework.uc.core.api.slt.SlcConfigProperties;
import com.pelnelio.uc.cli.internal.model.ICliOutput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import picocli.CommandLine.IDefaultValueProvider;
import picocli.CommandLine.Model.ArgSpec;
import picocli.CommandLine.Model.OptionSpec;

/**
 * Supplies picocli defaults from the slt config. A null result means the config gave nothing, and
 * picocli then falls back to the option's own declared default.
 */
public class SltDefaultProvider implements IDefaultValueProvider {
  public SltDefaultProvider(ISltConfigUnit slt, ICliOutput feedback) {
    this.slt = slt;
    this.feedback = feedback;
  }

  @Override
  public String defaultValue(ArgSpec argSpec) throws Exception {
    String calculatedDefault = null;
    // Positional parameters never get a default from here; only options are looked up.
    if (argSpec.isOption()) {
      OptionSpec option = (OptionSpec) argSpec;
      for (String optionName : sltRelevantNames(option.names())) {
        // an option may have several long names, each of which may be set in the slt config;
        // the values found under them must agree, otherwise the first one found wins
        String pulled = pullConfigurable(optionName, option);
        if (pulled != null && calculatedDefault != null && !Objects.equals(pulled, calculatedDefault)) {
          feedback.err().println("Duplicated SLT Config Values -- Check your .slconf. The following names are applicable for the same option: " + Arrays.toString(option.names()) + ". " +
              "SLC has detected that different names were used for the same value, AND said values were inconsistent. " +
              "Got both " + calculatedDefault + " and then " + pulled + ". The second value will be ignored -- please fix your .slconf configuration files and pick only one name to use.");
        } else if (pulled != null) {
          calculatedDefault = pulled;
        }
        // A non-empty toolchain map replaces whatever was pulled for this name, even a value
        // pulled earlier. For example {gcc=/opt/gcc, iar=/opt/iar} becomes
        // "gcc:/opt/gcc,iar:/opt/iar".
        if (isToolchainLocation(optionName)) {
          // toolchain locations are passed as comma-separated key:value pairs
          Map<String, String> toolchains = slt.getValue(SlcConfigProperties.SESSION_TOOLCHAINS)
              .mapError(e -> feedback.err().println("Invalid values for toolchain. " + e))
              .flatMap(t -> t)
              .orElse(Map.of());
          if (!toolchains.isEmpty()) {
            calculatedDefault = toolchains.entrySet().stream()
                .map(entry -> entry.getKey() + ":" + entry.getValue())
                .collect(Collectors.joining(","));
          }
        }
      }
    }
    return calculatedDefault;
  }

  private static boolean isToolchainLocation(String optionName) {
    return "--toolchain-locations".equals(optionName);
  }

  public static boolean isSltConfigurable(String optionName) {
    // only long option names can be configured through the slt config
    return optionName.startsWith("--");
  }

  /**
   * Keeps the input order. If no name is long, the list is empty and defaultValue returns null for
   * that option.
   */
  public static List<String> sltRelevantNames(String[] names) {
    List<String> retNames = new ArrayList<>(names.length);
    for (String name : names) {
      if (isSltConfigurable(name)) {
        retNames.add(name);
      }
    }
    return retNames;
  }

  /**
   * 'Converts' from the command line option format to the TOML key name.
   * --group    -> group
   * -s         -> throws
   * group      -> group
   * @param option - this supports a cmd line option like --group or an already relatively perfect thing like 'group'
   */
  public static String cmdLineToToml(String option) {
    // only long option names (two dashes) can be converted
    if (option.startsWith("--")) {
      return option.substring(2);
    } else if(option.startsWith("-")) {
      throw new IllegalArgumentException("Not a valid TOML convertable command line option. Must start with two dashes or be already converted. Instead got a single dash: " + option);
    } else {
      // it is not a cmd line option, this must be just returning the tomlish-name back to itself
      return option;
    }
  }

  private String pullConfigurable(String optionName, OptionSpec option) {
    if (isSltConfigurable(optionName)) {
      String canonicalOptionName = canonise(optionName);
      if (option.isMultiValue()) {
        // A multi-value option gets its list joined with commas, so ["a","b"] becomes "a,b". A
        // lookup error is printed and counts as no value.
        return slt.getListString(canonicalOptionName).unwrap(err -> yellError(option, err, feedback)).map(SltDefaultProvider::stringTheList).orElse(null);
      } else {
        return slt.getString(canonicalOptionName).unwrap(err -> yellError(option, err, feedback)).orElse(null);
      }
    } else {
      // names that are not configurable have no default from the slt config
      return null;
    }
  }

  /**
   * For example "--group" becomes "slc.group", or "core.group" when "group" is one of the core
   * options.
   */
  private String canonise(String optionName) {
    String dashRemoved = cmdLineToToml(optionName);
    if (ISltConfigUnit.coreOptions().contains(dashRemoved)) {
      return "core." + dashRemoved;
    } else {
      return "slc." + dashRemoved;
    }
  }

  private void yellError(OptionSpec option, String err, ICliOutput feedback) {
    feedback.out().println("Could not determine suitable default for " + option.longestName() + ": " + err);
  }

  private static String stringTheList(List<String> values) {
    return values.stream().collect(Collectors.joining(","));
  }
  private final ISltConfigUnit slt;
  private final ICliOutput feedback;
}
