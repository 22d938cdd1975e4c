/*
 * Publishes one fixed function for every standalone setup in the setup model. Each entry is a
 * custom-type RichFixedFunction whose id, title and description embed the setup id, and whose
 * behaviour is a SetupFixedFunction bound to that same id.
 */
package com.pelnelio.uc.setup_editor.ff;

import com.ember.workbench.fixed_device.FixedDeviceType;
import com.ember.workbench.fixed_device.IFixedFunctionCreator;
import com.ember.workbench.fixed_device.RichFixedFunction;
import com.pelnelio.ss.framework.uc.core.api.setup.SetupId;
import com.pelnelio.ss.framework.uc.core.api.setup.UcSetupModel;
import com.pelnelio.uc.setup_editor.plugin.SetupEditorActivator;

import java.util.ArrayList;
import java.util.List;

public class SetupFixedFunctionCreator implements IFixedFunctionCreator {

	/**
	 * Example: id "x" gives "com.pelnelio.uc.setup_editor.ff.SetupFixedFunctionCreator:x". The id
	 * part comes from the SetupId's string form.
	 */
	public static String fixedFunctionId(SetupId id) {
		return SetupFixedFunctionCreator.class.getName() + ":" + id;
	}

	@Override
	public List<RichFixedFunction> createFixedFunctions() {
		final List<RichFixedFunction> list = new ArrayList<RichFixedFunction>();

		// The list reflects the standalone setups present when this method is called, and an empty
		// model yields an empty list.
		for (final SetupId sid : UcSetupModel.instance().standaloneSetups()) {

			list.add(new RichFixedFunction(
					fixedFunctionId(sid),
					new ArrayList<>(),
					FixedDeviceType.CUSTOM,
					new SetupFixedFunction(sid),
					"Configuration: " + sid,
					"Fixed function configuration for " + sid,
					SetupEditorActivator.resource("icon/uc_64x64.png"),
					null,
					true));
		}
		return list;
	}

}
