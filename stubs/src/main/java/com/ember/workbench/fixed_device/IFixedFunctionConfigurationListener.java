// Stand-in for the host platform: a listener to changes of a fixed-function configuration.
package com.ember.workbench.fixed_device;

public interface IFixedFunctionConfigurationListener {
}
