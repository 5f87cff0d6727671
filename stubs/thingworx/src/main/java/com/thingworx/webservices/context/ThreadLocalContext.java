/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.webservices.context;

import com.thingworx.security.context.SecurityContext;

import java.util.ArrayDeque;
import java.util.Deque;

/** Per thread: a stack of security contexts (set pushes, clear pops) and the "me" context. */
public class ThreadLocalContext {
    private static final ThreadLocal<Deque<SecurityContext>> SECURITY = ThreadLocal.withInitial(ArrayDeque::new);
    private static final ThreadLocal<Object> ME = new ThreadLocal<>();

    private ThreadLocalContext() {
    }

    public static void setSecurityContext(SecurityContext context) {
        SECURITY.get().push(context);
    }

    public static void clearSecurityContext() {
        SECURITY.get().poll();
    }

    public static SecurityContext getSecurityContext() {
        return SECURITY.get().peek();
    }

    public static Object getMeContext() {
        return ME.get();
    }

    public static void setMeContext(Object me) {
        ME.set(me);
    }
}
