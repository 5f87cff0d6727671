/*
 * Date field whose stored type stays date while its effective type reads DateOnly. Its values
 * format through IntegrityUtils.formatDateOnly.
 */
package com.lorlevik.lm.connector.field;

import com.lorlevik.lm.connector.IntegrityUtils;

import org.joda.time.DateTime;

/**
 * 
 * Represents a date only field.
 * 
 *
 */
public class DateOnlyField extends DateField {

	public DateOnlyField(int id, String name) {
		super(id, name);
	}
	
	@Override
	public String getEffectiveType() {
		return DATE_ONLY_TYPE;
	}
	
	@Override
	public String formatDate(DateTime date) {
		return IntegrityUtils.formatDateOnly(date);
	}

}
