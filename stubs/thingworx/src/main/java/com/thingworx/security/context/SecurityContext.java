/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.security.context;

/** Who the current thread acts as. */
public class SecurityContext {
    private final String user;

    private SecurityContext(String user) {
        this.user = user;
    }

    public static SecurityContext createSuperUserContext() {
        return new SecurityContext("SuperUser");
    }

    public static SecurityContext createUserContext(String user) {
        return new SecurityContext(user);
    }

    public String getUser() {
        return user;
    }
}
