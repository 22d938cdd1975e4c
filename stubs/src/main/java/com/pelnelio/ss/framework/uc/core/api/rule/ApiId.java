// Stand-in for the host platform: the id of an API that components provide and require.
package com.pelnelio.ss.framework.uc.core.api.rule;

public record ApiId(String id) {

    public static ApiId make(String id) {
        return new ApiId(id);
    }

    @Override
    public String toString() {
        return id;
    }
}
