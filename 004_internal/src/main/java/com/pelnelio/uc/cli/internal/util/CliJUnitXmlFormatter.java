package com.pelnelio.uc.cli.internal.util;

import com.pelnelio.java.utils.FileUtils;
import com.pelnelio.java.utils.TextUtils;
import com.pelnelio.java.utils.XmlHtmlUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * The CliJUnitXmlFormatter builds basic JUnit format XML content.
 * 
 *
 */
public class CliJUnitXmlFormatter {
    private final String suiteName;
    private final List<TestCase> testCases;
    private int errors;

    /**
     * Creates a formatter for a new test suite of test cases.
     */
    public static CliJUnitXmlFormatter formatter(final String suiteName) {
        return new CliJUnitXmlFormatter(suiteName);
    }

    private CliJUnitXmlFormatter(final String suiteName) {
        this.suiteName = suiteName;
        this.testCases = new ArrayList<>();
    }

    /**
     * Adds a new failing test case to the list of tests.
     * 
     * @param groupName Name of the group with the test. If {@code null}, an empty String will be used instead.
     * @param name Name of the test. If {@code null}, an empty String will be used instead.
     * @param errorMessage Message to describe the failure. If {@code null}, an empty String will be used instead.
     * 
     * @return This formatter.
     */
    public CliJUnitXmlFormatter addFailure(final String groupName, final String name, final String errorMessage) {
        ++errors;
        testCases.add(new TestCase(suiteName, groupName, name, errorMessage));
        return this;
    }

    /**
     * Adds a new passing test case to the list of tests.
     * 
     * @param groupName Name of the group with the test. If {@code null}, an empty String will be used instead.
     * @param name Name of the test. If {@code null}, an empty String will be used instead.
     * 
     * @return This formatter.
     */
    public CliJUnitXmlFormatter addSuccess(final String groupName, final String name) {
        testCases.add(new TestCase(suiteName, groupName, name, null));
        return this;
    }

    /**
     * Creates and writes the XML file containing the test case information.
     * 
     * @param outputLoc Path to save new JUnit report file.
     * @param testTime Used to indicate how long the test took, formatted in seconds.milliseconds. For example, "1.234" for 1.234 seconds.
     * 
     * @throws IOException If a problem occurs while creating or interacting with an I/O {@link Path}.
     */
    public void write(final Path outputLoc, final String testTime) throws IOException {
        final String xmlFormat = create(testTime);
        // Creates missing parent folders first so that writing the report does not fail on a
        // directory that does not exist yet.
        Files.createDirectories(outputLoc.toAbsolutePath().getParent());
        FileUtils.writeFileContents(outputLoc.toFile(), xmlFormat);
    }

    /**
     * Creates the XML content for the test cases.
     * 
     * @param testTime Used to indicate how long the test took, formatted in seconds.milliseconds. For example, "1.234" for 1.234 seconds.
     * 
     * @return JUnit report as a String.
     */
    public String create(final String testTime) {
        // Only failures are counted: the errors and skipped attributes are always written as "0".
        // The suite name and time are inserted as given, without the escaping applied to test case
        // fields.
        final StringBuilder sb = new StringBuilder("<testsuites>\n")
            .append("  <testsuite name=\"").append(suiteName).append("\" ")
            .append("time=\"").append(testTime).append("\" ")
            .append("tests=\"").append(testCases.size()).append("\" errors=\"0\" skipped=\"0\" failures=\"").append(errors).append("\">\n");
        // Each test case renders its own indented line(s), in the order it was added.
        testCases.forEach(sb::append);
        sb.append("  </testsuite>\n").append("</testsuites>");
        return sb.toString();
    }

    private static class TestCase {
        final String suiteName;
        final String className;
        final String name;
        final String errorMessage;

        TestCase(final String suiteName, final String className, final String name, final String errorMessage) {
            this.suiteName = suiteName;
            // Spaces in the group name become underscores, e.g. "My Group" becomes "My_Group". The
            // group name then forms the part after the suite name in "suite.group".
            this.className = format(className).replace(" ", "_");
            this.name = format(name);
            this.errorMessage = format(errorMessage);
        }

        private String format(final String input) {
            if (input == null) {
                return "";
            }
            // Every value ends up inside a double-quoted attribute, so double quotes become single
            // quotes. Newlines are written as the character reference &#10; because XML attribute
            // normalization would otherwise turn a literal newline into a space.
            return XmlHtmlUtils.escapeXML(input.replace("\"", "'")).replace("\n", "&#10;");
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("    <testcase classname=\"").append(suiteName).append(".").append(className).append("\" ")
                .append("name=\"").append(name).append("\" time=\"0.0\"");
            // Only a non-empty message produces an error element. addSuccess passes null, which
            // format turns into an empty string, so a failure with an empty message is also
            // written as a self-closed element.
            if (TextUtils.hasContent(errorMessage)) {
                sb.append(">\n      <error message=\"").append(errorMessage).append("\" type=\"validate-sdk-exception\"/>")
                    .append("\n    </testcase>");
            } else {
                sb.append("/>");
            }
            return sb.append("\n").toString();
        }
    }

}
