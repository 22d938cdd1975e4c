// Stand-in for the host platform: an API rule together with the partaker that declares it.
package com.pelnelio.ss.framework.uc.core.api.validate;

import com.pelnelio.ss.framework.uc.core.api.comp.ApiPartaker;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiRule;

public record ComponentRule(ApiPartaker component, ApiRule rule) {
}
