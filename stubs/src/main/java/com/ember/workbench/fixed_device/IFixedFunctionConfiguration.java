// Stand-in for the host platform: the saved settings of one fixed function.
package com.ember.workbench.fixed_device;

import com.pelnelio.core.util.upgrade.UpgradeResult;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

public interface IFixedFunctionConfiguration {

    Collection<String> marshall();

    void unmarshall(Collection<String> lines) throws IOException;

    UpgradeResult[] performedUpgrades();

    void appendUpgradeResults(Collection<UpgradeResult> results);

    void addFixedFunctionConfigurationListener(IFixedFunctionConfigurationListener listener);

    void removeFixedFunctionConfigurationListener(IFixedFunctionConfigurationListener listener);

    List<String> validate();

    void setGlobalValue(GlobalUserSetting setting, Object value);

    Object globalValue(GlobalUserSetting setting);

    boolean isGlobalValueUsed(GlobalUserSetting setting);
}
