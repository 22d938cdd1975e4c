// Stand-in for the host platform: the content that a generation produces.
package com.pelnelio.core.util.generation;

public interface IContentBucket {
}
