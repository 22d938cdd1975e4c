// Stand-in for the host platform: the file a piece of metadata was read from.
package com.pelnelio.ss.framework.uc.core.api.meta;

import java.nio.file.Path;

public interface IMetaSource {

    /** For metadata made in code, read from no file. */
    IMetaSource NO_SOURCE = new FileMetaSource(null);

    /** The file; null for NO_SOURCE. */
    Path path();

    /** The file as shown to the user. */
    String reportedLocation();
}
