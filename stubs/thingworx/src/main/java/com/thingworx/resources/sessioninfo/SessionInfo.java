/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.resources.sessioninfo;

import com.thingworx.security.context.SecurityContext;
import com.thingworx.webservices.context.ThreadLocalContext;

public class SessionInfo {
    /** The user of the thread's security context, or null without one. */
    public String GetCurrentUser() {
        SecurityContext context = ThreadLocalContext.getSecurityContext();
        return context == null ? null : context.getUser();
    }
}
