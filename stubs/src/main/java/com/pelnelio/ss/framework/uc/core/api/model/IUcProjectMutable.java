// Stand-in for the host platform: a loaded project whose selection and framework can be changed.
package com.pelnelio.ss.framework.uc.core.api.model;

import com.pelnelio.ss.framework.uc.core.api.ConfigOverride;
import com.pelnelio.ss.framework.uc.core.api.IConditional;
import com.pelnelio.ss.framework.uc.core.api.IUcProjectFramework;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcProjectComponent;
import com.pelnelio.ss.framework.uc.core.api.sdkextension.IUcSdkExtensionId;

import java.util.List;
import java.util.stream.Stream;

public interface IUcProjectMutable extends IUcProject {
    Stream<IConditional<IUcProjectComponent>> selectedProjectComponents();

    void removeProjectComponents(List<IConditional<IUcProjectComponent>> components);

    void addUnconditionalComponents(Stream<IUcProjectComponent> components);

    /** The live list of configuration overrides: changes to it change the project. */
    List<IConditional<ConfigOverride>> configurationOverrides();

    void clearRequestedSdkExtensions();

    void addRequestedSdkExtension(IUcSdkExtensionId extension);

    void setUcFramework(IUcProjectFramework framework);
}
