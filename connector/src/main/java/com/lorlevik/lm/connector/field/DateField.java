/*
 * Date field whose formatDate passes values to IntegrityUtils.formatDateTime. Subclasses override
 * formatDate to change the output.
 */
package com.lorlevik.lm.connector.field;

import com.lorlevik.lm.connector.IntegrityUtils;

import org.joda.time.DateTime;

/**
 * 
 * Represents a date field.
 * 
 *
 */
public class DateField extends Field {

	public DateField(int id, String name) {
		super(id, name, DATE_TYPE);
	}
	
	public String formatDate(DateTime date) {
		return IntegrityUtils.formatDateTime(date);
	}

}
