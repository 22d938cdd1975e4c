/*
 * Adapts one setup, identified by its SetupId, to the fixed-function interface. The same id is
 * handed to each configuration and widget it creates, so both work on that one setup. Generation
 * returns an empty output bucket, so the function contributes a UI but no generated content.
 */
package com.pelnelio.uc.setup_editor.ff;

import com.ember.workbench.fixed_device.FixedFunctionOutput;
import com.ember.workbench.fixed_device.FixedFunctionOutputBucket;
import com.ember.workbench.fixed_device.IFixedFunction;
import com.ember.workbench.fixed_device.IFixedFunctionConfiguration;
import com.ember.workbench.fixed_device.IFixedFunctionWidget;
import com.pelnelio.core.util.generation.IContentBucket;
import com.pelnelio.ss.framework.uc.core.api.setup.SetupId;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

class SetupFixedFunction implements IFixedFunction {

	private final SetupId id;

	public SetupFixedFunction(SetupId id) {
		this.id = id;
	}

	/**
	 * Returns the creator's class name with no setup suffix, unlike the per-setup ids built by
	 * SetupFixedFunctionCreator.fixedFunctionId.
	 */
	public static String id() {
		return SetupFixedFunctionCreator.class.getName();
	}

	@Override
	public IFixedFunctionConfiguration createBlankConfiguration() {
		return new SetupFixedFunctionConfiguration(id);
	}

	@Override
	public IFixedFunctionWidget createUI(Composite parent, FormToolkit toolkit) {
		return new SetupFixedFunctionWidget(parent, toolkit, id);
	}

	@Override
	public IContentBucket generate(IFixedFunctionConfiguration config)
			throws Exception {
		return new FixedFunctionOutputBucket(new FixedFunctionOutput[0]);
	}
}
