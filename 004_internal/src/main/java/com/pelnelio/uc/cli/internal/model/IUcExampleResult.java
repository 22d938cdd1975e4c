/*
 * Describes one example project found by the CLI: whether it is valid, its names, file, parse
 * issues, quality, readme sources and its compatibility strings. It can also build a descriptor
 * template relative to a root path.
 */
package com.pelnelio.uc.cli.internal.model;

import com.pelnelio.ss.framework.uc.core.api.comp.ComponentQuality;
import com.pelnelio.ss.framework.uc.core.api.meta.ParseIssue;
import com.pelnelio.ss.framework.uc.core.api.meta.SourceFile;
import com.pelnelio.ss.platform.api.descriptor.core.model.MDescriptor;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

public interface IUcExampleResult
{
  boolean isValid();

  String title();

  String name();

  File file();

  /**
   * The path is normalized, so "ex/./a/../b.xml" becomes "ex/b.xml".
   */
  default Path path()
  {
    return file().toPath().normalize();
  }

  MDescriptor createTemplate(final Path rootPath);

  List<ParseIssue> warnings();

  List<ParseIssue> errors();

  String packaged();

  ComponentQuality quality();

  String description();

  String category();

  List<SourceFile> readmeFiles();

  String projectFilters();

  String partCompat();

  String boardCompat();

  String ideCompatibility();

  String toolchainCompat();
}
