/*
 * Wraps one API session, opened with the configured credentials and optionally impersonating
 * another user, and runs each command through its own command runner. It counts the commands in
 * flight and records the time of last use. Releasing is two-phase: releaseConnection sets a flag
 * that rejects new commands, and the session is closed either right away if idle or by whichever
 * running command finishes last. The count and flag are guarded by this object's monitor.
 */
package com.lorlevik.lm.connector.connection;

import com.mks.api.CmdRunner;
import com.mks.api.Command;
import com.mks.api.IntegrationPoint;
import com.mks.api.Session;
import com.mks.api.response.APIConnectionException;
import com.mks.api.response.APIException;
import com.mks.api.response.Response;
import com.thingworx.logging.LogUtilities;

import java.io.IOException;

import org.slf4j.Logger;

public class Connection {
	
	private static final Logger LOGGER = LogUtilities.getInstance().getApplicationLogger(Connection.class);

	private Session session;
	/**
	 * Volatile because the manager's cleaner thread reads it through getLastUsageTimestamp without
	 * taking this object's lock.
	 */
	private volatile long lastUsageTimestamp;
	private int numRunningCommands = 0;
	private boolean releaseInProgress = false;
	
	public Connection (final String impersonatedUser, final ConnectionSettings settings, final IntegrationPoint integrationPoint) throws APIException {
		session = integrationPoint.createSession(settings.getUsername(), settings.getPassword());
		
		// A null user, or the login user itself, leaves the session running as the login user.
		if (impersonatedUser != null && !impersonatedUser.equals(settings.getUsername())) {
			session.setDefaultImpersonationUser(impersonatedUser);
		}
		// With server-side integration the host and port come from the integration point, so they
		// are only set on the session for client-side use.
		if (!settings.isUseServerSideIntegration()) {
			session.setDefaultHostname(settings.getHostname());
			session.setDefaultPort(settings.getPort());
		}
		session.setAutoReconnect(true);
		lastUsageTimestamp = System.currentTimeMillis();
	}

	public Response runCommand (final Command cmd) throws APIException {
		// Set before the release check, so even a rejected call refreshes the timestamp.
		lastUsageTimestamp = System.currentTimeMillis();
		CmdRunner cmdRunner = null;
		Response response;
		synchronized (this) {
			// Once releaseConnection has been called, no new command may start on this
			// session. A rejected command is not counted, so it leaves the count alone.
			if (releaseInProgress) {
				throw new APIConnectionException("Cannot use released connections!");
			}
			numRunningCommands++;
		}
		try {
			// Each command gets its own CmdRunner instance
			cmdRunner = session.createCmdRunner();    
			
			response = cmdRunner.execute(cmd);
		}
		finally {
			// The nested finally makes sure the count is decremented and a pending release is
			// completed even when releasing the runner throws.
			try {
				if (cmdRunner != null) {
					cmdRunner.release();
				}
			}
			finally {
				synchronized (this) {
					numRunningCommands--;
					
					// The last command to finish on a released connection closes the session that
					// releaseConnection left open.
					if (releaseInProgress && numRunningCommands == 0) {
						releaseSession();
					}
				}
			}
		}
		return response;
	}
	
	public synchronized boolean isRunningCommand() {
		return numRunningCommands > 0;
	}
	
	public long getLastUsageTimestamp() {
		return lastUsageTimestamp;
	}
	
	public synchronized void releaseConnection() {
		releaseInProgress = true;
		if (numRunningCommands == 0) {
			releaseSession();
		}
	}
	
	/**
	 * Always called while holding this object's monitor.
	 */
	private void releaseSession() {
		if (session == null) {
			return;
		}
		
		try {
			session.release();
		} catch (IOException | APIException e) {
			LOGGER.debug("Error while releasing API session", e);
		} finally {
			// Cleared even when release fails, so a second call returns at the null check.
			session = null;
		}
	}
}
