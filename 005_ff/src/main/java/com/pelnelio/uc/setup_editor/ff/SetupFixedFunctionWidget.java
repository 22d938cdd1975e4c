/*
 * Shows the editing UI of one setup, chosen once in the constructor from its SetupId. The
 * constructor builds a single-column grid with a filling container and then looks the setup up in
 * the global model. An ISetup fills the container with its UI sections, any other setup gets an
 * explanatory label, and an unknown id leaves the container empty. The configuration and save
 * callbacks do nothing, so what is shown depends only on the id.
 */
package com.pelnelio.uc.setup_editor.ff;

import com.ember.workbench.app_framework.setup.ISetup;
import com.ember.workbench.app_framework.ui.IConfigurationWidget;
import com.ember.workbench.fixed_device.IFixedFunctionConfiguration;
import com.ember.workbench.fixed_device.IFixedFunctionWidget;
import com.pelnelio.ss.framework.uc.core.api.setup.IUcSetup;
import com.pelnelio.ss.framework.uc.core.api.setup.SetupId;
import com.pelnelio.ss.framework.uc.core.api.setup.UcSetupModel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class SetupFixedFunctionWidget extends Composite implements IFixedFunctionWidget {

	private final Composite setupContainer;
	private final FormToolkit toolkit;

	public SetupFixedFunctionWidget(Composite parent,
			FormToolkit toolkit,
			SetupId id) {
		super(parent, SWT.NONE);

		this.toolkit = toolkit;

		setLayout(new GridLayout(1, false));

		// setupContainer must exist before selectSetup runs, because every section and the
		// fallback label are created inside it.
		setupContainer = new Composite(this, SWT.NONE);
		setupContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		setupContainer.setLayout(new GridLayout(1, false));

		selectSetup(id);
	}

	private void selectSetup(SetupId setupId) {
		final IUcSetup<?> setup = UcSetupModel.instance().findSetup(setupId);
		// Returning here also skips the parent re-layout below, so an unknown id leaves the
		// container empty.
		if (setup == null) {
			return;
		}

		if (setup instanceof ISetup) {
			showSetup((ISetup<?>)setup, setupId);
		} else {
			final Label label = new Label(setupContainer, SWT.LEFT);
			label.setText("Setup: " + setupId.toString() + ", does not provide user interface.");
		}

		// Lays out the parent after the children have been added, so the new children are given
		// sizes.
		getParent().layout();
	}

	private void showSetup(ISetup<?> setup, SetupId setupId) {
		String[] sections = setup.sections();

		final List<IConfigurationWidget> widgets = new ArrayList<IConfigurationWidget>();

		// With no sections or a single section, the setup draws straight into setupContainer, and
		// null is passed as the section name when none are declared.
		if (sections == null || sections.length == 0) {
			widgets.add(setup.fillUiSection(setupContainer, setupId, toolkit, null));

		} else if (sections.length == 1) {
			widgets.add(setup.fillUiSection(setupContainer, setupId, toolkit, sections[0]));

		} else {
			// Several sections: each one gets its own container
			for (String section : sections) {
				final Composite sectionContainer = new Composite(setupContainer, SWT.NONE);
				// Each section container fills its cell but does not grab extra space, so the
				// sections stack at their natural height in the single column.
				sectionContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

				widgets.add(setup.fillUiSection(sectionContainer, setupId, toolkit, section));
			}
		}
	}

	@Override
	public void setConfiguration(IFixedFunctionConfiguration config) {}

	@Override
	public boolean setFocus() {
		return super.setFocus();
	}

	@Override
	public void dispose() {
		super.dispose();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
	}

	@Override
	public void setSaved() {}
}
