// Stand-in for the host platform: a template file of a component.
package com.pelnelio.ss.framework.uc.core.api.comp;

import java.nio.file.Path;

public interface IUcTemplateFile {

    Path templateFile();

    boolean isExported();
}
