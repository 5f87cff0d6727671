package com.lorlevik.lm.connector.query;

import com.lorlevik.lm.connector.ConnectorConfiguration;
import com.lorlevik.lm.connector.field.Field;
import com.thingworx.types.data.filters.AndFilterCollection;
import com.thingworx.types.data.filters.BetweenFilter;
import com.thingworx.types.data.filters.IFilter;
import com.thingworx.types.data.filters.LikeFilter;
import com.thingworx.types.data.filters.MissingValueFilter;
import com.thingworx.types.data.filters.OrFilterCollection;
import com.thingworx.types.data.filters.RangeFilter;
import com.thingworx.types.data.filters.SetFilter;
import com.thingworx.types.data.queries.Query;

/**
 * The <code>QueryParser</code> is responsible for executing a translation of the ThingWorx query to
 * the corresponding Integrity query. It first starts by parsing the top level of the query. Each
 * query type has its own dedicated <code>IQuery</code> implementation that is responsible for a
 * specific translation of that type. The parser analyzes first the top query collection that
 * contains other filters and then parses each filter inside the collection.
 */
public class QueryParser implements IQuery {
	/**
	 * And operator
	 */
	public static final String AND_OPERATOR = "and";

	/**
	 * Or operator
	 */
	public static final String OR_OPERATOR = "or";

	/**
	 * Not operator
	 */
	public static final String NOT_OPERATOR = "not";

	/**
	 * Open bracket
	 */
	public static final char OPEN_BRACKET = '(';

	/**
	 * Closed bracket
	 */
	public static final char CLOSED_BRACKET = ')';

	/**
	 * Open square bracket
	 */
	public static final char OPEN_SQUARE_BRACKET = '[';

	/**
	 * Closed square bracket
	 */
	public static final char CLOSED_SQUARE_BRACKET = ']';

	/**
	 * Space
	 */
	public static final char SPACE = ' ';

	/**
	 * Comma
	 */
	public static final String COMMA = ",";

	/**
	 * Equals
	 */
	public static final String EQUALS = "=";

	/**
	 * Empty query (for instance for queries of types that are not supported)
	 */
	public static final String EMPTY_QUERY_DEFINITION = "";

	/**
	 * Between symbol
	 */
	public static final String BETWEEN = "between";

	/**
	 * Between time symbol, used for date (not date only) search
	 */
	public static final String BETWEEN_TIME = "between time";

	/**
	 * Field symbol
	 */
	public static final String FIELD = "field";

	/**
	 * Greater than
	 */
	public static final String GREATER_THAN = ">";

	/**
	 * Greater or equals
	 */
	public static final String GREATER_OR_EQUAL = ">=";

	/**
	 * Lower than
	 */
	public static final String LOWER_THAN = "<";

	/**
	 * Lower or equals
	 */
	public static final String LOWER_OR_EQUAL = "<=";

	/**
	 * Is not equal
	 */
	public static final String NOT_EQUAL = "<>";

	/**
	 * Contains
	 */
	public static final String CONTAINS = "contains";

	/**
	 * Using
	 */
	public static final String USING = "using";

	/**
	 * Quote
	 */
	public static final String QUOTE = "\"";

	/**
	 * Relationship
	 */
	public static final String RELATIONSHIP = "relationship";

	/**
	 * Backwards
	 */
	public static final String BACKWARDS = "backwards";

	/**
	 * Forwards
	 */
	public static final String FORWARDS = "forwards";

	/**
	 * ID
	 */
	public static final String ID = "ID";

	/**
	 * Is
	 */
	public static final String IS = "is";

	/**
	 * Empty
	 */
	public static final String EMPTY = "empty";

	/**
	 * Has attachments
	 */
	public static final String HAS_ATTACHMENTS = "hasAttachments";

	/**
	 * Exists
	 */
	public static final String EXISTS = "exists";

	/**
	 * Dot
	 */
	public static final char DOT = '.';

	private final Query query;
	private IQuery queryDefinition;
	private final ConnectorConfiguration config;

	/**
	 * Instantiates a new <code>QueryParser</code>.
	 * 
	 * @param query
	 *            the query
	 * @param config
	 *            the connector configuration
	 */
	public QueryParser(Query query, ConnectorConfiguration config) {
		this.config = config;
		this.query = query;
	}

	/* (non-Javadoc)
	 * @see com.lorlevik.lm.connector.query.IQuery#translate()
	 */
	public String translate() {
		IFilter filter = query.getFilters();

		queryDefinition = parseFilter(filter);
		if (queryDefinition != null) {
			return queryDefinition.translate();
		}
		return QueryParser.EMPTY_QUERY_DEFINITION;
	}

	/**
	 * Gets the <code>Field</code> definition
	 * 
	 * @param name
	 *            the field name
	 * @return the field definition
	 */
	public Field getField(String name) {
		return config.getField(name);
	}

	/**
	 * Parses the filter
	 * 
	 * @param filter
	 *            the filter
	 * @return the corresponding <code>IQuery</code> implementation for the filter
	 */
	public IQuery parseFilter(IFilter filter) {
		IQuery queryDef = null;
		if (filter instanceof BetweenFilter) {
			Field field = getField(filter.getFieldName());
			if ("date".equals(field.getEffectiveType())
					|| "DateOnly".equals(field.getEffectiveType())) {
				queryDef = new BetweenDateQuery((BetweenFilter) filter, this);
			} else {
				queryDef = new BetweenQuery((BetweenFilter) filter, this);
			}
		} else if (filter instanceof AndFilterCollection) {
			queryDef = new AndQueryCollection((AndFilterCollection) filter, this);
		} else if (filter instanceof OrFilterCollection) {
			queryDef = new OrQueryCollection((OrFilterCollection) filter, this);
		} else if (filter instanceof LikeFilter) {
			Field field = getField(filter.getFieldName());
			if (field.isTextType() || field.isRelationshipFieldType()) {
				queryDef = new LikeQuery((LikeFilter) filter, this);
			}
		} else if (filter instanceof RangeFilter) {
			Field field = getField(filter.getFieldName());
			if (field.isNumericFieldType()) {
				queryDef = new NumericRangeQuery((RangeFilter) filter, this);
			} else if (field.isRelationshipFieldType()) {
				queryDef = new RelationshipRangeQuery((RangeFilter) filter, this);
			} else if (field.isTextType()) {
				queryDef = new TextRangeQuery((RangeFilter) filter, this);
			} else if (field.isDateType()) {
				queryDef = new DateRangeQuery((RangeFilter) filter, this);
			} else if (field.isEqualsOnlyQueryType()) {
				queryDef = new EqualsOnlyRangeQuery((RangeFilter) filter, this);
			}
		} else if (filter instanceof MissingValueFilter) {
			Field field = getField(filter.getFieldName());
			if (field.isAttachmentType()) {
				queryDef = new MissingAttachmentValueQuery((MissingValueFilter) filter, this);
			} else if (field.isRelationshipFieldType()) {
				queryDef = new MissingRelationshipValueQuery((MissingValueFilter) filter, this);
			} else {
				queryDef = new MissingValueQuery((MissingValueFilter) filter, this);
			}
		} else if (filter instanceof SetFilter) {
			queryDef = new SetQuery((SetFilter) filter, this);
		}

		return queryDef;
	}

	/**
	 * Inverts the query. Wraps the query definition with a not operator.
	 * 
	 * @param queryDefinition
	 *            the query definition
	 * @return the inverted query
	 */
	public String invertQuery(String queryDefinition) {
		StringBuilder queryDef = new StringBuilder();
		queryDef.append(OPEN_BRACKET).append(NOT_OPERATOR).append(queryDefinition)
				.append(CLOSED_BRACKET);
		return queryDef.toString();
	}

	/**
	 * Gets the name of field in the field statement.
	 * 
	 * @param fieldName
	 *            the actual field name
	 * @return the Integrity field name
	 */
	public String getFieldNameQueryPart(String fieldName) {
		StringBuilder queryDef = new StringBuilder();
		queryDef.append(FIELD).append(OPEN_SQUARE_BRACKET).append(fieldName)
				.append(CLOSED_SQUARE_BRACKET);
		return queryDef.toString();
	}

	/**
	 * Multi-valued fields need additional formatting to comply with Integrity query commands.
	 * 
	 * @param fieldValue
	 *            the field value
	 * @return the formatted field value
	 */
	public String formatMultiValuedFieldValue(String fieldValue) {
		if (!Field.isFieldValueMultiValued(fieldValue)) {
			return fieldValue;
		} 
		// the field value is like value1,value2,... and uses double quotes so that the values
		// will be properly interpreted as multivalued fields
		StringBuilder formattedValue = new StringBuilder();
		String[] tokens = fieldValue.split(COMMA);
		for (String token : tokens) {
			if (formattedValue.length() > 0) {
				formattedValue.append(COMMA);
			}
			formattedValue.append(QUOTE).append(token).append(QUOTE);
		}
		return formattedValue.toString();
	}
}
