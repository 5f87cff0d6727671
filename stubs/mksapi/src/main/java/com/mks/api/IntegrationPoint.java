/* Replacement of the Integrity Java API (com.mks.api), own code written from the project's calls; not the vendor library. */
package com.mks.api;

public class IntegrationPoint {
    private final String hostname;
    private final int port;
    private final boolean secure;
    private final boolean client;
    private boolean autoStartIntegrityClient;

    IntegrationPoint(String hostname, int port, boolean secure, boolean client) {
        this.hostname = hostname;
        this.port = port;
        this.secure = secure;
        this.client = client;
    }

    public Session createSession(String username, String password) {
        return new Session(hostname, port, username, password);
    }

    public boolean isClientIntegrationPoint() {
        return client;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setAutoStartIntegrityClient(boolean autoStart) {
        this.autoStartIntegrityClient = autoStart;
    }

    /** Nothing is held open between commands, so there is nothing to close. */
    public void release() {
    }
}
