// Stand-in for the host platform: writes the SBOM files of a list of components.
package com.pelnelio.ss.framework.uc.core.api.sbom;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hubspot.jinjava.Jinjava;
import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.exception.UcException;
import com.pelnelio.ss.framework.uc.core.api.model.ucmetadata.UcMetadata;
import com.pelnelio.ss.framework.uc.core.internal.api.UcAdditionalFrameworkUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Each component is a package named by its id (without its extension), versioned with its framework (SDK or extension), with the licence and
 * supplier of its {@code metadata: {sbom: {license, supplier}}}. The built-in formats are CycloneDX 1.5 (JSON, XML) and
 * SPDX 2.3 (tag-value, JSON) written to sbom.cdx.json, sbom.cdx.xml, sbom.spdx and sbom.spdx.json; a Jinja template gets
 * {@code components} (each with id, name, label, description, version, framework, license, supplier, category, quality),
 * {@code serial_number} and {@code timestamp}.
 */
public final class UcSbomGenerator {
    private static final ObjectMapper JSON = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
    private static final String NOASSERTION = "NOASSERTION";

    private final List<IUcComponent> components = new ArrayList<>();
    private final List<ISbomOutput> outputs = new ArrayList<>();

    private UcSbomGenerator() {
    }

    public static UcSbomGenerator create() {
        return new UcSbomGenerator();
    }

    /** @return whether the SDK's spec version supports SBOMs (12 and later) */
    public static boolean canRun(IUcFramework framework) {
        return framework.specVersion() >= 12;
    }

    public UcSbomGenerator addComponent(Collection<IUcComponent> added) {
        components.addAll(added);
        return this;
    }

    public UcSbomGenerator addOutput(ISbomOutput output) {
        outputs.add(output);
        return this;
    }

    /** @return the files written */
    public Collection<Path> generate() {
        List<Map<String, Object>> packages = components.stream().map(UcSbomGenerator::describe).toList();
        String serial = UUID.nameUUIDFromBytes(packages.toString().getBytes(StandardCharsets.UTF_8)).toString();
        String timestamp = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        List<Path> written = new ArrayList<>();
        for (ISbomOutput output : outputs) {
            try {
                if (output instanceof UcSbomOutputTypes.FormatOutput format) {
                    Path folder = format.outputFolder();
                    Path file = switch (format.type()) {
                        case CycloneDX_Json -> write(folder.resolve("sbom.cdx.json"), cycloneJson(packages, serial, timestamp));
                        case CycloneDX_Xml -> write(folder.resolve("sbom.cdx.xml"), cycloneXml(packages, serial, timestamp));
                        case SPDX_Default -> write(folder.resolve("sbom.spdx"), spdxTagValue(packages, serial, timestamp));
                        case SPDX_JSON -> write(folder.resolve("sbom.spdx.json"), spdxJson(packages, serial, timestamp));
                    };
                    written.add(file);
                } else if (output instanceof JinjaSbomOutput jinja) {
                    Map<String, Object> context = new LinkedHashMap<>();
                    context.put("components", packages);
                    context.put("serial_number", serial);
                    context.put("timestamp", timestamp);
                    String rendered = new Jinjava().render(Files.readString(jinja.template()), context);
                    written.add(write(jinja.output(), rendered));
                }
            } catch (IOException | ParserConfigurationException | TransformerException e) {
                throw new UcException("Cannot write the SBOM " + output + ": " + e.getMessage(), e, -1);
            }
        }
        return written;
    }

    private static Map<String, Object> describe(IUcComponent component) {
        Map<?, ?> sbom = component.metadata().filter(UcMetadata.class::isInstance).map(m -> ((UcMetadata) m).raw().get("sbom"))
                .filter(Map.class::isInstance).map(Map.class::cast).orElse(Map.of());
        Map<String, Object> described = new LinkedHashMap<>();
        described.put("id", component.id());
        described.put("name", UcAdditionalFrameworkUtils.unmangleIdIfNeeded(component.id()));
        described.put("label", component.label());
        described.put("description", component.description());
        described.put("version", component.framework().semVersion().toString());
        described.put("framework", component.framework().frameworkId());
        described.put("license", sbom.get("license") == null ? null : String.valueOf(sbom.get("license")));
        described.put("supplier", sbom.get("supplier") == null ? null : String.valueOf(sbom.get("supplier")));
        described.put("category", component.category());
        described.put("quality", component.qualityDescription());
        return described;
    }

    private static Path write(Path file, String text) throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        Files.writeString(file, text);
        return file;
    }

    private static String text(Map<String, Object> pkg, String key) {
        return (String) pkg.get(key);
    }

    private static String ref(Map<String, Object> pkg) {
        return text(pkg, "framework") + ":" + text(pkg, "name");
    }

    private static String cycloneJson(List<Map<String, Object>> packages, String serial, String timestamp) throws IOException {
        ObjectNode bom = JSON.createObjectNode();
        bom.put("bomFormat", "CycloneDX").put("specVersion", "1.5").put("serialNumber", "urn:uuid:" + serial).put("version", 1);
        bom.putObject("metadata").put("timestamp", timestamp).putObject("tools").putArray("components").addObject()
                .put("type", "application").put("name", "slc");
        ArrayNode list = bom.putArray("components");
        for (Map<String, Object> pkg : packages) {
            ObjectNode c = list.addObject().put("type", "library").put("bom-ref", ref(pkg)).put("group", text(pkg, "framework"))
                    .put("name", text(pkg, "name")).put("version", text(pkg, "version"));
            if (text(pkg, "description") != null) {
                c.put("description", text(pkg, "description"));
            }
            if (text(pkg, "supplier") != null) {
                c.putObject("supplier").put("name", text(pkg, "supplier"));
            }
            if (text(pkg, "license") != null) {
                ObjectNode licence = c.putArray("licenses").addObject();
                if (text(pkg, "license").contains(" ")) {
                    licence.put("expression", text(pkg, "license"));
                } else {
                    licence.putObject("license").put("id", text(pkg, "license"));
                }
            }
        }
        return JSON.writeValueAsString(bom) + System.lineSeparator();
    }

    private static String cycloneXml(List<Map<String, Object>> packages, String serial, String timestamp)
            throws ParserConfigurationException, TransformerException {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        String ns = "http://cyclonedx.org/schema/bom/1.5";
        Element bom = doc.createElementNS(ns, "bom");
        bom.setAttribute("serialNumber", "urn:uuid:" + serial);
        bom.setAttribute("version", "1");
        doc.appendChild(bom);
        Element metadata = child(doc, bom, ns, "metadata", null);
        child(doc, metadata, ns, "timestamp", timestamp);
        Element tool = child(doc, child(doc, child(doc, metadata, ns, "tools", null), ns, "components", null), ns, "component", null);
        tool.setAttribute("type", "application");
        child(doc, tool, ns, "name", "slc");
        Element list = child(doc, bom, ns, "components", null);
        for (Map<String, Object> pkg : packages) {
            Element c = child(doc, list, ns, "component", null);
            c.setAttribute("type", "library");
            c.setAttribute("bom-ref", ref(pkg));
            if (text(pkg, "supplier") != null) {
                child(doc, child(doc, c, ns, "supplier", null), ns, "name", text(pkg, "supplier"));
            }
            child(doc, c, ns, "group", text(pkg, "framework"));
            child(doc, c, ns, "name", text(pkg, "name"));
            child(doc, c, ns, "version", text(pkg, "version"));
            if (text(pkg, "description") != null) {
                child(doc, c, ns, "description", text(pkg, "description"));
            }
            if (text(pkg, "license") != null) {
                Element licences = child(doc, c, ns, "licenses", null);
                if (text(pkg, "license").contains(" ")) {
                    child(doc, licences, ns, "expression", text(pkg, "license"));
                } else {
                    child(doc, child(doc, licences, ns, "license", null), ns, "id", text(pkg, "license"));
                }
            }
        }
        var transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        StringWriter out = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(out));
        return out + System.lineSeparator();
    }

    private static Element child(Document doc, Element parent, String ns, String name, String text) {
        Element element = doc.createElementNS(ns, name);
        if (text != null) {
            element.setTextContent(text);
        }
        parent.appendChild(element);
        return element;
    }

    /** An SPDX element id: letters, digits, '.' and '-' only. */
    private static String spdxId(Map<String, Object> pkg) {
        return "SPDXRef-Package-" + ref(pkg).replaceAll("[^A-Za-z0-9.-]", "-");
    }

    private static String orNoAssertion(String value) {
        return value == null ? NOASSERTION : value;
    }

    private static String spdxTagValue(List<Map<String, Object>> packages, String serial, String timestamp) {
        StringBuilder sb = new StringBuilder();
        String nl = System.lineSeparator();
        sb.append("SPDXVersion: SPDX-2.3").append(nl).append("DataLicense: CC0-1.0").append(nl).append("SPDXID: SPDXRef-DOCUMENT").append(nl)
                .append("DocumentName: sbom").append(nl).append("DocumentNamespace: https://spdx.org/spdxdocs/sbom-").append(serial).append(nl)
                .append("Creator: Tool: slc").append(nl).append("Created: ").append(timestamp).append(nl);
        for (Map<String, Object> pkg : packages) {
            sb.append(nl).append("PackageName: ").append(text(pkg, "name")).append(nl)
                    .append("SPDXID: ").append(spdxId(pkg)).append(nl)
                    .append("PackageVersion: ").append(text(pkg, "version")).append(nl)
                    .append("PackageSupplier: ").append(text(pkg, "supplier") == null ? NOASSERTION : "Organization: " + text(pkg, "supplier")).append(nl)
                    .append("PackageDownloadLocation: NOASSERTION").append(nl)
                    .append("FilesAnalyzed: false").append(nl)
                    .append("PackageLicenseConcluded: NOASSERTION").append(nl)
                    .append("PackageLicenseDeclared: ").append(orNoAssertion(text(pkg, "license"))).append(nl)
                    .append("PackageCopyrightText: NOASSERTION").append(nl);
            if (text(pkg, "description") != null) {
                sb.append("PackageDescription: <text>").append(text(pkg, "description")).append("</text>").append(nl);
            }
            sb.append("Relationship: SPDXRef-DOCUMENT DESCRIBES ").append(spdxId(pkg)).append(nl);
        }
        return sb.toString();
    }

    private static String spdxJson(List<Map<String, Object>> packages, String serial, String timestamp) throws IOException {
        ObjectNode doc = JSON.createObjectNode();
        doc.put("spdxVersion", "SPDX-2.3").put("dataLicense", "CC0-1.0").put("SPDXID", "SPDXRef-DOCUMENT").put("name", "sbom")
                .put("documentNamespace", "https://spdx.org/spdxdocs/sbom-" + serial);
        ObjectNode creation = doc.putObject("creationInfo").put("created", timestamp);
        creation.putArray("creators").add("Tool: slc");
        ArrayNode list = doc.putArray("packages");
        ArrayNode relationships = doc.putArray("relationships");
        for (Map<String, Object> pkg : packages) {
            ObjectNode p = list.addObject().put("SPDXID", spdxId(pkg)).put("name", text(pkg, "name")).put("versionInfo", text(pkg, "version"))
                    .put("supplier", text(pkg, "supplier") == null ? NOASSERTION : "Organization: " + text(pkg, "supplier"))
                    .put("downloadLocation", NOASSERTION).put("filesAnalyzed", false).put("licenseConcluded", NOASSERTION)
                    .put("licenseDeclared", orNoAssertion(text(pkg, "license"))).put("copyrightText", NOASSERTION);
            if (text(pkg, "description") != null) {
                p.put("description", text(pkg, "description"));
            }
            relationships.addObject().put("spdxElementId", "SPDXRef-DOCUMENT").put("relationshipType", "DESCRIBES")
                    .put("relatedSpdxElement", spdxId(pkg));
        }
        return JSON.writeValueAsString(doc) + System.lineSeparator();
    }
}
