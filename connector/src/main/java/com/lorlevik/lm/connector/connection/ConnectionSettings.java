/*
 * Holds the immutable parameters used to open integration points and sessions. Only hostname and
 * username are checked, and both must be non-null and non-empty. Hostname is therefore needed even
 * for client-side integration, where Connection never sets it on the session. Password, version
 * numbers, port and timeout are stored as given. sessionReleaseTimeout is in minutes, because
 * ConnectionManager multiplies it by milliseconds per minute to get the idle cutoff.
 */
package com.lorlevik.lm.connector.connection;

public class ConnectionSettings {
	
	private final String username;
	private final String password;
	private final int majorVersion;
	private final int minorVersion;
	
	private final boolean useServerSideIntegration;
	
	private final String hostname;
	private final int port;
	private final int sessionReleaseTimeout;
	private final boolean useSSL;
	
	public ConnectionSettings (String username, 
							   String password, 
							   int majorVersion, 
							   int minorVersion,
							   boolean useServerSideIntegration,
							   String hostname,
							   int port, 
							   int sessionReleaseTimeout,
							   boolean useSSL)
			throws IllegalArgumentException {
		super();
		
		if (hostname == null || hostname.isEmpty() || username == null || username.isEmpty()) {
			throw new IllegalArgumentException("Invalid connection settings, no host or user name defined.");
		}

		this.username = username;
		this.password = password;
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
		this.useServerSideIntegration = useServerSideIntegration;
		this.hostname = hostname;
		this.port = port;
		this.sessionReleaseTimeout = sessionReleaseTimeout;
		this.useSSL = useSSL;
	}
	
	public String getUsername() {
		return username;
	}
	
	public String getPassword() {
		return password;
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	public boolean isUseServerSideIntegration() {
		return useServerSideIntegration;
	}

	public boolean isUseSSL() {
		return useSSL;
	}

	public String getHostname() {
		return hostname;
	}

	public int getPort() {
		return port;
	}
	
	public int getSessionReleaseTimeout() {
		return sessionReleaseTimeout;
	}

}
