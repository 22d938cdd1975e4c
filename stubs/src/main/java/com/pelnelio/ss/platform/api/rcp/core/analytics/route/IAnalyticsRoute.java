// Stand-in for the host platform: a route analytics content is sent along.
package com.pelnelio.ss.platform.api.rcp.core.analytics.route;

import java.nio.file.Path;

public interface IAnalyticsRoute {

    /** The folder where content waiting to be sent on this route is kept. */
    Path outgoing();
}
