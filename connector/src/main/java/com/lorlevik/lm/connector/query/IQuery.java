package com.lorlevik.lm.connector.query;

/**
 * The <code>IQuery</code> is responsible for a specific translation from a ThingWorx query to a
 * corresponding Integrity query. The translation is separated from the connector implementation,
 * which is responsible strictly for executing the query and parsing results.
 */
public interface IQuery {
	/**
	 * Translate the query into Integrity query definition.
	 * 
	 * @return the translated query definition
	 */
	String translate();
}
