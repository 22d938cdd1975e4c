// Stand-in for the host platform: a setup (a configurator the host offers) holding data of type T.
package com.pelnelio.ss.framework.uc.core.api.setup;

public interface IUcSetup<T> {
}
