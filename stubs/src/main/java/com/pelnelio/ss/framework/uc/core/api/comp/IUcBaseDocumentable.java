// Stand-in for the host platform: a documentation entry of a component; its text is its toString.
package com.pelnelio.ss.framework.uc.core.api.comp;

public interface IUcBaseDocumentable {
}
