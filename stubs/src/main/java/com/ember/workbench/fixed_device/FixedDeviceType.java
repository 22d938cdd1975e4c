// Stand-in for the host platform: the kinds of fixed device a fixed function belongs to.
package com.ember.workbench.fixed_device;

public enum FixedDeviceType {
    CUSTOM
}
