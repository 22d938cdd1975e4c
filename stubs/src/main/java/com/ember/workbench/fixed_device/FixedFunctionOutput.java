// Stand-in for the host platform: one output of a fixed function's generation.
package com.ember.workbench.fixed_device;

public class FixedFunctionOutput {
}
