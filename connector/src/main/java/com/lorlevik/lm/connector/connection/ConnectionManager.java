/*
 * Keeps one Connection per impersonated user, all sharing one integration point that is created
 * lazily from the supplier's current settings. A daemon timer releases connections left idle
 * longer than the session release timeout, given in minutes, and drops the integration point once
 * no connections remain. ensureProperConnection tears everything down and rebuilds the integration
 * point when new settings change between client-side and server-side use or change the server
 * target. The map and the integration point are guarded by the map's monitor.
 */
package com.lorlevik.lm.connector.connection;

import com.mks.api.Command;
import com.mks.api.IntegrationPoint;
import com.mks.api.IntegrationPointFactory;
import com.mks.api.response.APIException;
import com.mks.api.response.Response;
import com.lorlevik.lm.connector.CommandResponseUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectionManager {
	
	private static final long MILLISECONDS_PER_MINUTE = 1000 * 60;
	private final LinkedHashMap<String, Connection> connections;
	private final ConnectionSettingsSupplier settingsSupplier;
	private IntegrationPoint integrationPoint = null;
	private int sessionReleaseTimeout;
	
	public ConnectionManager (final ConnectionSettingsSupplier settingsSupplier) throws Exception {
		super();
		boolean orderByAccessTime = true;
		// Access order means each get moves the entry to the end, so iteration starts with the
		// least recently looked-up user; the cleaner's early exit depends on this order.
		connections = new LinkedHashMap<String, Connection>(10, 0.75f, orderByAccessTime);
		this.settingsSupplier = settingsSupplier;
		// Stored in minutes; it can later be replaced by ensureProperConnection.
		this.sessionReleaseTimeout = settingsSupplier.getConnectionSettings().getSessionReleaseTimeout();
		setupConnectionCleaner();
	}

	private void setupConnectionCleaner() {
		// Create a new timer task that periodically checks for stale connections
		TimerTask checkForStaleConnections = new TimerTask () {

			@Override
			public void run() {
				checkStaleConnections();
			}
		};
		
		// start the timer thread constantly checking for stale connections
		Timer connectionCleaner = new Timer(true); // true means the timer thread is run as a daemon
		// The first check runs six minutes after construction, then every minute.
		connectionCleaner.schedule(checkForStaleConnections, 6L * MILLISECONDS_PER_MINUTE, MILLISECONDS_PER_MINUTE);
	}
	
	private void checkStaleConnections() {
		// For example, a timeout of 30 gives 1,800,000 ms, so a connection last used 1,900,000 ms
		// ago is past the cutoff.
		long timeout = sessionReleaseTimeout * MILLISECONDS_PER_MINUTE;
		long cutoffTime = System.currentTimeMillis() - timeout;
		synchronized(connections) {
			Iterator<Connection> iterator = connections.values().iterator();
			while (iterator.hasNext()) {
				Connection connection = iterator.next();
				if (connection.getLastUsageTimestamp() > cutoffTime) {
					// all other connections are also fresher -> nothing more to do
					return;
				}
				// Busy connections stay in the map and are checked again on the next run.
				if (!connection.isRunningCommand()) {
					connection.releaseConnection();
					iterator.remove();
				}
			}
			// Reached only when no fresh connection stopped the loop early.
			if (integrationPoint != null && connections.isEmpty()) {
				// No connections left -> If there is an open integration point -> close it as well!
				integrationPoint.release();
				integrationPoint = null;
			}
		}
	}

	public Response runCommand(final Command cmd, final String impersonatedUser) throws Exception {
		Connection connection;
		Response response = null;
		
		synchronized (connections) {
			// Lookup and creation happen under one lock, so concurrent calls for the same user
			// share one connection; the command itself runs outside the lock so users don't block
			// each other.
			connection = connections.get(impersonatedUser);
			if (connection == null) {
				connection = createConnection(impersonatedUser);
				connections.put(impersonatedUser, connection);
			}
		}

		try {
			response = connection.runCommand(cmd);
		}
		catch (APIException e) {
			// Replaces the API exception with its root cause.
			throw CommandResponseUtils.getRootException(e);
		}
		
		return response;
	}
	
	/**
	 * Called only from runCommand while the map's lock is held, which guards the read and write of
	 * integrationPoint.
	 */
	private Connection createConnection(final String impersonatedUser) throws Exception {
		ConnectionSettings settings = settingsSupplier.getConnectionSettings();
		if (integrationPoint == null) {
			createIntegrationPoint(settings);
		}
		
		return new Connection(impersonatedUser, settings, integrationPoint);
	}
	
	public void ensureProperConnection(final ConnectionSettings settings) throws APIException {
		// Written outside the lock; the cleaner uses the new value on its next run.
		sessionReleaseTimeout = settings.getSessionReleaseTimeout();
		// Under the lock that runCommand and the cleaner take, so none of them sees the map or
		// the integration point half changed.
		synchronized (connections) {
			if (integrationPoint == null) { // Nothing to check
				return;
			}
			// For a client-side point only a switch to server-side matters; for a server-side
			// point a different host, port or SSL flag also forces a rebuild, e.g. changing the
			// port from 7001 to 7002.
			if (integrationPoint.isClientIntegrationPoint()) {
				if (settings.isUseServerSideIntegration()) { // We must switch to server-side
					releaseAll();
					createIntegrationPoint(settings);
				}
			}
			else {
				if (!settings.isUseServerSideIntegration()
						|| !integrationPoint.getHostname().equals(settings.getHostname())
						|| integrationPoint.getPort() != settings.getPort()
						|| integrationPoint.isSecure() != settings.isUseSSL()) 
					{ // We must switch to client-side or another server
						releaseAll();
						createIntegrationPoint(settings);
					}			
			}
		}
	}
	
	/**
	 * Connections still running a command close their session when that command ends.
	 */
	public void releaseAll() {
		synchronized (connections) {
			for (Connection connection : connections.values()) {
				connection.releaseConnection();
			}
			connections.clear();
			integrationPoint.release();
			integrationPoint = null;
		}
	}

	private void createIntegrationPoint(final ConnectionSettings settings) throws APIException {
		IntegrationPointFactory factory = IntegrationPointFactory.getInstance();
		if (settings.isUseServerSideIntegration()) {
			integrationPoint = factory.createIntegrationPoint(settings.getHostname(), settings.getPort(), settings.isUseSSL(), settings.getMajorVersion(), settings.getMinorVersion());
		}
		else {
			// Local integration uses an installed client, which this setting lets the API start on
			// demand.
			integrationPoint = factory.createLocalIntegrationPoint(settings.getMajorVersion(), settings.getMinorVersion());
			integrationPoint.setAutoStartIntegrityClient(true);
		}
	}
	
}
