// Stand-in for the host platform: a board, known by its part number, with the parts it can carry.
package com.pelnelio.ss.platform.api.content.board.core;

import com.pelnelio.ss.platform.api.descriptor.core.PropertiesDescriptor;

import java.io.File;
import java.util.Collection;
import java.util.Properties;

public final class BoardDescriptor extends PropertiesDescriptor implements IBoardDescriptor {
    private final String[] allowedPartIds;

    public BoardDescriptor(String pn, Collection<String> allowedPartIds, File folder) {
        super(properties(pn), folder);
        this.allowedPartIds = allowedPartIds.toArray(new String[0]);
    }

    private static Properties properties(String id) {
        Properties properties = new Properties();
        properties.setProperty("id", id);
        properties.setProperty("label", id);
        properties.setProperty("version", "0.0.0");
        return properties;
    }

    @Override
    public String[] getAllowedPartIds() {
        return allowedPartIds.clone();
    }
}
