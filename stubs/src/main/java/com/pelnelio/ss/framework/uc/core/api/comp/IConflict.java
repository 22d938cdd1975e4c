// Stand-in for the host platform: an API that a component cannot be selected together with.
package com.pelnelio.ss.framework.uc.core.api.comp;

public interface IConflict {

    String apiId();
}
