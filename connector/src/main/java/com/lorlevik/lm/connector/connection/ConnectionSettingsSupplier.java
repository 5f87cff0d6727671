/*
 * Supplies current connection settings; ConnectionManager reads them at construction and for every
 * new connection.
 */
package com.lorlevik.lm.connector.connection;

public interface ConnectionSettingsSupplier {

	public ConnectionSettings getConnectionSettings () throws Exception;
}
