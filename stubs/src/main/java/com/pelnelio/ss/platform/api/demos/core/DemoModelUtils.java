// Stand-in for the host platform: reads and writes `.demos` files.
package com.pelnelio.ss.platform.api.demos.core;

import com.pelnelio.ss.platform.api.descriptor.core.model.MDescriptor;
import com.pelnelio.ss.platform.api.descriptor.core.model.StudioModelFactory;
import com.pelnelio.ss.platform.api.descriptor.core.model.util.StudioModelUtils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A `.demos` file is the XML that {@link StudioModelUtils} writes: {@code <descriptors>} holding one
 * {@code <descriptor name label>} per demo, with a {@code <description>} and one {@code <property key value/>} per
 * property ({@code imageFile}, {@code readmeFiles}, {@code encryptionKey}, {@code signingKey}, ...).
 */
public final class DemoModelUtils {

    private DemoModelUtils() {
    }

    public static List<IDemoDescriptor> createDescriptorsFromFile(File demosFile) {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(demosFile).getDocumentElement();
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read demos file " + demosFile, e);
        } catch (SAXException | ParserConfigurationException e) {
            throw new UncheckedIOException("Cannot read demos file " + demosFile, new IOException(e.getMessage(), e));
        }
        List<IDemoDescriptor> demos = new ArrayList<>();
        NodeList descriptors = root.getElementsByTagName("descriptor");
        for (int i = 0; i < descriptors.getLength(); i++) {
            Element descriptor = (Element) descriptors.item(i);
            NodeList description = descriptor.getElementsByTagName("description");
            Map<String, String> properties = new LinkedHashMap<>();
            NodeList propertyList = descriptor.getElementsByTagName("property");
            for (int p = 0; p < propertyList.getLength(); p++) {
                Element property = (Element) propertyList.item(p);
                properties.put(property.getAttribute("key"), property.getAttribute("value"));
            }
            demos.add(new DemoDescriptor(descriptor.getAttribute("name"), descriptor.getAttribute("label"),
                    description.getLength() > 0 ? description.item(0).getTextContent() : "", properties, demosFile.getAbsoluteFile().getParentFile()));
        }
        return demos;
    }

    /** Writes the demos read by {@link #createDescriptorsFromFile}, as they were read. */
    public static void saveDescriptorsToFile(File demosFile, Collection<IDemoDescriptor> demos) throws IOException {
        List<MDescriptor> descriptors = new ArrayList<>();
        for (IDemoDescriptor demo : demos) {
            DemoDescriptor read = (DemoDescriptor) demo;
            MDescriptor descriptor = StudioModelFactory.eINSTANCE.createMDescriptor();
            descriptor.setName(read.name());
            descriptor.setLabel(read.label());
            descriptor.setDescription(read.description());
            descriptor.getProperties().putAll(read.properties());
            descriptors.add(descriptor);
        }
        StudioModelUtils.storeMDescriptorsToFile(demosFile, descriptors);
    }
}
