/*
 * Holds the configuration for one setup-backed fixed function. The constructor resolves the
 * SetupId through the global setup model, keeps the result, and rejects ids whose setup is not an
 * ISetup. Persistence, upgrades and global settings keep no state here: marshalling yields an
 * empty list, unmarshalling ignores its input, and the global-value methods report nothing set.
 * Listeners are only added to and removed from the listener list.
 */
package com.pelnelio.uc.setup_editor.ff;

import com.ember.workbench.app_framework.setup.ISetup;
import com.ember.workbench.fixed_device.GlobalUserSetting;
import com.ember.workbench.fixed_device.IFixedFunctionConfiguration;
import com.ember.workbench.fixed_device.IFixedFunctionConfigurationListener;
import com.pelnelio.core.util.upgrade.UpgradeResult;
import com.pelnelio.java.utils.ListenerList;
import com.pelnelio.ss.framework.uc.core.api.setup.IUcSetup;
import com.pelnelio.ss.framework.uc.core.api.setup.SetupId;
import com.pelnelio.ss.framework.uc.core.api.setup.UcSetupModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SetupFixedFunctionConfiguration implements IFixedFunctionConfiguration {

	private final ListenerList<IFixedFunctionConfigurationListener> listeners = new ListenerList<IFixedFunctionConfigurationListener>();
	private final SetupId id;
	private final ISetup<?> setup;

	public SetupFixedFunctionConfiguration(SetupId id) {
		this.id = id;
		final IUcSetup<?> ucSetup = UcSetupModel.instance().findSetup(id);
		// The instanceof test is also false for a null lookup result, so an unknown id fails with
		// the same exception instead of leaving setup null.
		if (ucSetup instanceof ISetup) {
			setup = (ISetup<?>)ucSetup;
		} else {
			throw new IllegalArgumentException("'" + id.id() + "' is not a valid ISetup id.");
		}
	}

	@Override
	public Collection<String> marshall() {
		// An empty list means nothing is written for this configuration, which matches unmarshall
		// ignoring its lines.
		return new ArrayList<String>();
	}

	@Override
	public void unmarshall(Collection<String> lines) throws IOException {}

	@Override
	public UpgradeResult[] performedUpgrades() {
		return new UpgradeResult[] {};
	}

	@Override
	public void appendUpgradeResults(Collection<UpgradeResult> results) {}

	@Override
	public void addFixedFunctionConfigurationListener(IFixedFunctionConfigurationListener l) {
		listeners.add(l);
	}

	@Override
	public void removeFixedFunctionConfigurationListener(IFixedFunctionConfigurationListener l) {
		listeners.remove(l);
	}

	@Override
	public List<String> validate() {
		return null;
	}

	@Override
	public void setGlobalValue(GlobalUserSetting setting, Object value) {}

	@Override
	public Object globalValue(GlobalUserSetting setting) {
		return null;
	}

	@Override
	public boolean isGlobalValueUsed(GlobalUserSetting setting) {
		return false;
	}
}
