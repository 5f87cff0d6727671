/*
 * Reduces a like filter to an equals range filter on the bare expression, then delegates to the
 * text or relationship range query that matches the field.
 */
package com.lorlevik.lm.connector.query;

import com.lorlevik.lm.connector.field.Field;
import com.thingworx.types.data.filters.LikeFilter;
import com.thingworx.types.data.filters.RangeFilter;

import org.apache.commons.lang.StringUtils;

public class LikeQuery implements IQuery {
	public final LikeFilter filter;
	private final QueryParser parser;

	public LikeQuery(LikeFilter filter, QueryParser parser) {
		this.parser = parser;
		this.filter = filter;
	}

	@Override
	public String translate() {
		Field field = parser.getField(filter.getFieldName());
		// Strip the leading '^.*' and trailing '$.*' characters of the expression
		String filterExpression = filter.getFilterExpression();
		// stripStart and stripEnd remove any run of the listed characters, not the literal
		// sequence, so "^.*abc.*$" ends as "abc".
		filterExpression = StringUtils.stripStart(filterExpression, "^.*");
		filterExpression = StringUtils.stripEnd(filterExpression, "$.*");

		// The remaining expression is matched as an equals range filter
		RangeFilter updatedFilter = new RangeFilter(field.getName(), 0, filterExpression);

		IQuery associatedQuery = null;

		if (field.isTextType()) {
			associatedQuery = new TextRangeQuery(updatedFilter, parser);
		} else {
			if (field.isRelationshipFieldType()) {
				associatedQuery = new MultivaluedRelationshipRangeQuery(updatedFilter, parser);
			} else {
				// Fields that are neither text nor relationship get no clause. The parser only
				// creates this query for those two kinds.
				return StringUtils.EMPTY;
			}
		}
		return associatedQuery.translate();
	}
}
