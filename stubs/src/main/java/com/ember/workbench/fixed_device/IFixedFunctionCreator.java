// Stand-in for the host platform: the workbench's source of fixed functions, one per plug-in.
package com.ember.workbench.fixed_device;

import java.util.List;

public interface IFixedFunctionCreator {

    List<RichFixedFunction> createFixedFunctions();
}
