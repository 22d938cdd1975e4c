/*
 * Plugs SDK semantic version parsing into picocli: convert hands the raw option text to
 * SdkSemanticVersion.createIf and returns the parsed version when the result is OK.
 */
package com.pelnelio.uc.cli.internal.command.type;

import com.pelnelio.java.utils.Result;
import com.pelnelio.java.utils.SdkSemanticVersion;

import picocli.CommandLine;

public class SdkSemanticVersionType implements CommandLine.ITypeConverter<SdkSemanticVersion> {

    @Override
    public SdkSemanticVersion convert(String semver) throws Exception {
        Result<SdkSemanticVersion, String> parsed = SdkSemanticVersion.createIf(semver);
        if (parsed.isOK()) {
            return parsed.okValue();
        }
        // The parser's error text becomes picocli's conversion error, so the user sees why the
        // value was rejected.
        throw new CommandLine.TypeConversionException(parsed.error());
    }

}
