/* Replacement of the Integrity Java API (com.mks.api), own code written from the project's calls; not the vendor library. */
package com.mks.api;

public class IntegrationPointFactory {
    private static final IntegrationPointFactory INSTANCE = new IntegrationPointFactory();

    public static IntegrationPointFactory getInstance() {
        return INSTANCE;
    }

    /** A server integration point; secure is kept and reported, the replacement does not encrypt. */
    public IntegrationPoint createIntegrationPoint(String hostname, int port, boolean secure, int majorVersion, int minorVersion) {
        return new IntegrationPoint(hostname, port, secure, false);
    }

    /** A client integration point: its sessions name their server with setDefaultHostname and setDefaultPort. */
    public IntegrationPoint createLocalIntegrationPoint(int majorVersion, int minorVersion) {
        return new IntegrationPoint(null, 0, false, true);
    }
}
