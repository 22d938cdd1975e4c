// Stand-in for the host platform: writes template descriptors to an XML file.
package com.pelnelio.ss.platform.api.descriptor.core.model.util;

import com.pelnelio.ss.platform.api.descriptor.core.model.MDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public final class StudioModelUtils {

    private StudioModelUtils() {
    }

    /**
     * {@code <descriptors><descriptor name label><description/><property key value/>...</descriptor>...</descriptors>}
     */
    public static void storeMDescriptorsToFile(File file, List<MDescriptor> descriptors) throws IOException {
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
            xml.writeStartDocument("UTF-8", "1.0");
            xml.writeStartElement("descriptors");
            for (MDescriptor descriptor : descriptors) {
                xml.writeStartElement("descriptor");
                xml.writeAttribute("name", String.valueOf(descriptor.getName()));
                xml.writeAttribute("label", String.valueOf(descriptor.getLabel()));
                xml.writeStartElement("description");
                xml.writeCharacters(String.valueOf(descriptor.getDescription()));
                xml.writeEndElement();
                for (Map.Entry<String, String> property : descriptor.getProperties().entrySet()) {
                    xml.writeEmptyElement("property");
                    xml.writeAttribute("key", property.getKey());
                    xml.writeAttribute("value", String.valueOf(property.getValue()));
                }
                xml.writeEndElement();
            }
            xml.writeEndElement();
            xml.writeEndDocument();
            xml.close();
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }
}
