// Stand-in for the host platform: a widget that edits part of a configuration.
package com.ember.workbench.app_framework.ui;

public interface IConfigurationWidget {
}
