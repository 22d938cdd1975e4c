// Stand-in for the host platform: a setup that has a user interface, in named sections.
package com.ember.workbench.app_framework.setup;

import com.ember.workbench.app_framework.ui.IConfigurationWidget;
import com.pelnelio.ss.framework.uc.core.api.setup.SetupId;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

public interface ISetup<T> {

    /** The section names, or null when the setup has none. */
    String[] sections();

    /** Fills parent with the UI of the section (null: the whole setup). */
    IConfigurationWidget fillUiSection(Composite parent, SetupId id, FormToolkit toolkit, String section);
}
