// Stand-in for the host platform: an uploader of analytics content for a route.
package com.pelnelio.ss.platform.api.analytics.core;

import com.pelnelio.ss.platform.api.rcp.core.analytics.route.IAnalyticsRoute;

public interface IAnalyticsContentUpload {

    void sendContent(String json, IAnalyticsRoute route) throws Exception;

    int priority();
}
