// Stand-in for the host platform: turns a project into the YAML model of a project file (.slcp), under the older package layout.
package com.pelnelio.ss.framework.uc.core.meta;

import com.pelnelio.ss.framework.uc.core.api.IConditional;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcProjectComponent;
import com.pelnelio.ss.framework.uc.core.api.comp.UcInstancedComponent;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;
import com.pelnelio.ss.framework.uc.core.api.sdkextension.ImmutableSdkExtensionSoftReference;
import com.pelnelio.ss.framework.uc.core.internal.api.UcAdditionalFrameworkUtils;
import com.pelnelio.ss.framework.uc.core.internal.project.SlcpProject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SlcpWriter {

    private SlcpWriter() {
    }

    /**
     * The YAML model of the project, with paths written relative to the project file: the file as read, its component
     * list made of the user's selections (an entry of the file that is still selected is kept as written; a new one
     * gets its id, its extension as from, its instances and its conditions).
     */
    public static Map<String, Object> convertToYamlModel(IUcProject project, Path projectFile) throws IOException {
        SlcpProject read = (SlcpProject) project;
        Map<String, Object> model = new LinkedHashMap<>();
        read.model().forEach((key, value) -> model.put(String.valueOf(key), value));
        List<IConditional<IUcProjectComponent>> selected = read.selectedProjectComponents()
                .filter(s -> read.selectionMetaFor(s.data().id()).isUserSelected()).toList();
        Set<String> written = new HashSet<>();
        List<Object> components = new ArrayList<>();
        if (model.get("component") instanceof List<?> list) {
            for (Object entry : list) {
                if (entry instanceof Map<?, ?> comp && comp.get("id") != null) {
                    String id = String.valueOf(comp.get("id"));
                    String unique = comp.get("from") == null ? id
                            : UcAdditionalFrameworkUtils.mangleIdIfNeeded(id, ImmutableSdkExtensionSoftReference.make(String.valueOf(comp.get("from"))));
                    if (selected.stream().anyMatch(s -> s.data().id().equals(unique))) {
                        components.add(comp);
                        written.add(unique);
                    }
                }
            }
        }
        for (IConditional<IUcProjectComponent> selection : selected) {
            String unique = selection.data().id();
            if (!written.add(unique)) {
                continue;
            }
            Map<String, Object> comp = new LinkedHashMap<>();
            comp.put("id", UcAdditionalFrameworkUtils.unmangleIdIfNeeded(unique));
            int at = unique.lastIndexOf(UcAdditionalFrameworkUtils.SEPARATOR);
            if (at >= 0) {
                comp.put("from", unique.substring(0, at));
            }
            List<String> instances = selected.stream().filter(s -> s.data().id().equals(unique) && s.data() instanceof UcInstancedComponent)
                    .map(s -> ((UcInstancedComponent) s.data()).rawInstanceName()).toList();
            if (!instances.isEmpty()) {
                comp.put("instance", instances);
            }
            if (!selection.isUnconditional()) {
                comp.put("condition", selection.conditions());
            }
            components.add(comp);
        }
        model.put("component", components);
        return model;
    }
}
