// Stand-in for the host platform: the user settings shared by all fixed functions.
package com.ember.workbench.fixed_device;

public enum GlobalUserSetting {
}
