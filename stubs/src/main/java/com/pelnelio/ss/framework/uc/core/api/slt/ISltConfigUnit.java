// Stand-in for the host platform: the values of one .slconf file ([slc], [core], [toolchain]).
package com.pelnelio.ss.framework.uc.core.api.slt;

import com.pelnelio.java.utils.Result;

import java.util.List;
import java.util.Optional;
import java.util.Set;

public interface ISltConfigUnit {
    /** @return the value of "section.key"; ok(null) when the key is absent */
    Result<String, String> getString(String key);

    /** @return the list value of "section.key"; ok(null) when the key is absent */
    Result<List<String>, String> getListString(String key);

    <T> Result<Optional<T>, String> getValue(SlcConfigProperties<T> property);

    /** @return the option names that belong to the [core] section: those that choose the SDK; all others are [slc] */
    static Set<String> coreOptions() {
        return Set.of("sdk", "sdk-extensions", "sdk-package-path");
    }
}
