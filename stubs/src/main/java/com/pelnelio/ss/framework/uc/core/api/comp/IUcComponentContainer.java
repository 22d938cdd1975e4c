// Stand-in for the host platform: anything that holds components.
package com.pelnelio.ss.framework.uc.core.api.comp;

import java.util.stream.Stream;

public interface IUcComponentContainer {

    Stream<IUcComponent> allComponents();
}
