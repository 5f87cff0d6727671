/*
 * Turns the work items of an MKS API response into ThingWorx InfoTables, one row per work item.
 * Each public entry point walks the work items and passes each one to processItem, which filters
 * fields through the optional data shape and sends rich text to IntegrityUtils.formatRichText and
 * every other field to processField. processField picks a base type from the field definition or
 * the API data type. For list or item values it recurses to build nested tables, which carry an
 * item-name column and, when requested, a context column. getRootException walks a failed
 * response's work items to reach the nested APIException.
 */
package com.lorlevik.lm.connector;

import com.mks.api.response.APIException;
import com.mks.api.response.Field;
import com.mks.api.response.Item;
import com.mks.api.response.Response;
import com.mks.api.response.WorkItem;
import com.mks.api.response.WorkItemIterator;
import com.mks.api.response.impl.ItemListImpl;
import com.mks.api.response.impl.ValueListImpl;
import com.lorlevik.infrastructure.TWXDataShapeUtils;
import com.lorlevik.infrastructure.TWXInfoTableUtils;
import com.thingworx.logging.LogUtilities;
import com.thingworx.metadata.DataShapeDefinition;
import com.thingworx.metadata.FieldDefinition;
import com.thingworx.types.BaseTypes;
import com.thingworx.types.InfoTable;
import com.thingworx.types.collections.ValueCollection;
import com.thingworx.types.primitives.PasswordPrimitive;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Utility class to process the Response as ValueCollection
 */
public final class CommandResponseUtils {
	/**
	 * Used only by processSegmentContent, to log failures while copying item context values.
	 */
	private static final Logger LOGGER = LogUtilities.getInstance().getApplicationLogger(CommandResponseUtils.class);

	/**
	 * All members are static, so the class is never instantiated.
	 */
	private CommandResponseUtils() {
	}

	/**
	 * Processes the response and transform to an infotable without the full item
	 * metadata.
	 */
	public static InfoTable processWorkItems(Response response, DataShapeDefinition definition,
			ConnectorConfiguration config, IntegrityLM integrityLM, DateTime asOfDate, String asOfLabel,
			String effectiveUser) throws Exception {
		// Passing false for showFullMetadata means nested item tables get the item-name column but
		// no Integrity_MKS_API_Item_Context column.
		return processWorkItems(response, definition, config, integrityLM, asOfDate, asOfLabel, false, effectiveUser);
	}

	/**
	 * Processes the response and transform to an infotable. Option to include the
	 * full context metadata of nested items.
	 */
	public static InfoTable processWorkItems(Response response, DataShapeDefinition definition,
			ConnectorConfiguration config, IntegrityLM integrityLM, DateTime asOfDate, String asOfLabel,
			boolean showFullMetadata, String effectiveUser) throws Exception {
		// Rows are added in work-item order, and processRelatedItems depends on that order when it
		// pairs rows with work items by position.
		InfoTable result = new InfoTable(definition);

		WorkItemIterator it = response.getWorkItems();
		while (it.hasNext()) {
			WorkItem item = it.next();
			result.addRow(processItem(item, definition, config, integrityLM, asOfDate, asOfLabel, showFullMetadata,
					effectiveUser));
		}
		return result;
	}

	/**
	 * Builds one row from an item's fields. With a data shape, only fields the shape defines and
	 * whose value is non-null reach the row, under the shape's spelling of the name. With a null
	 * shape, every field is passed on under its API name and its type is inferred from the API
	 * data type.
	 */
	private static ValueCollection processItem(Item item, DataShapeDefinition definition, ConnectorConfiguration config,
			IntegrityLM integrityLM, DateTime asOfDate, String asOfLabel, boolean showFullMetadata, String effectiveUser)
			throws Exception {
		ValueCollection result = new ValueCollection();
		// to cover scenarios in which not all the data from the item is required.
		@SuppressWarnings("unchecked")
		Iterator<Object> itemFields = item.getFields();

		while (itemFields.hasNext()) {
			Field currentfield = (Field) itemFields.next();
			String name = currentfield.getName();
			FieldDefinition fieldDefinition = null;

			if (definition != null) {
				fieldDefinition = TWXDataShapeUtils.getFieldDefinition(definition, name, false);
				// A field unknown to the shape or holding null is left out entirely, so that
				// column stays unset in the row instead of holding null.
				if (fieldDefinition == null || item.getField(name).getValue() == null) {
					continue;
				}
				// From here on, both the config lookup and item.getField use the data shape's name
				// instead of the name the API reported.
				name = fieldDefinition.getName();
			}

			com.lorlevik.lm.connector.field.Field field = config.getField(name);

			// Apply specific processing with macros if is rich text
			if (field != null && "RichText".equals(field.getEffectiveType())) {
				String text = item.getField(name).getValueAsString();
				if (text != null && !text.isEmpty()) {
					text = IntegrityUtils.formatRichText(text, item, name, config, integrityLM, asOfDate, asOfLabel,
							effectiveUser);
					result.SetStringValue(name, text);
				}
				continue;
			}

			processField(item.getField(name), result, name, fieldDefinition, config, integrityLM, asOfDate, asOfLabel,
					showFullMetadata, effectiveUser);
		}
		return result;
	}

	/**
	 * Shared by the top-level rows and the single-field tables from createInfoTableFromField. A
	 * null value, after unwrapping, writes nothing, so the column is simply absent from values.
	 */
	static void processField(Field field, ValueCollection values, String fieldName, FieldDefinition fieldDefinition,
			ConnectorConfiguration config, IntegrityLM integrityLM, DateTime asOfDate, String asOfLabel,
			boolean showFullMetadata, String effectiveUser) throws Exception {
		BaseTypes type = getTWXBaseType(field, fieldDefinition);
		Field wrapped = getWrappedField(field);
		if (wrapped.getValue() == null) {
			return;
		}
		switch (type) {
		case BOOLEAN:
			values.SetBooleanValue(fieldName, wrapped.getBoolean());
			break;
		case DATETIME:
			// java.util.Date is converted through its epoch milliseconds, giving a Joda DateTime
			// for the same instant.
			DateTime date = new DateTime(wrapped.getDateTime().getTime());
			values.SetDateTimeValue(fieldName, date);
			break;
		case LONG:
			values.SetLongValue(fieldName, wrapped.getLong());
			break;
		case INTEGER:
			values.SetIntegerValue(fieldName, wrapped.getInteger());
			break;
		case NUMBER:
			values.SetNumberValue(fieldName, wrapped.getDouble());
			break;
		case INFOTABLE:
			InfoTable multiValues = processInfoTable(wrapped, fieldDefinition, config, integrityLM, asOfDate, asOfLabel,
					showFullMetadata, effectiveUser);
			// An empty nested table is dropped, so the column stays unset instead of holding a
			// table with no rows.
			if (multiValues.getRowCount() > 0) {
				values.SetInfoTableValue(fieldName, multiValues);
			}
			break;
		default:
			// The original field is passed here, not the unwrapped one, because
			// processStringBasedField checks whether it is an Item (an im.Field id or a backedBy
			// reference).
			processStringBasedField(type, field, values, fieldName);
			break;
		}
	}

	@SuppressWarnings("unchecked")
	private static Field getWrappedField(Field field) {
		// An Item-typed field that has a "value" sub-field is read through that sub-field. Any
		// other field, including an Item without "value", is used as is.
		if (field.getDataType() != null && field.getDataType().equals("com.mks.api.response.Item")) {
			if (field.getItem().contains("value")) {
				return field.getItem().getField("value");
			}
		}
		return field;
	}

	/**
	 * Lists become multi-row tables, a single Item becomes a one-row table with metadata columns,
	 * and any other value becomes a one-column, one-row table.
	 */
	private static InfoTable processInfoTable(Field field, FieldDefinition fieldDefinition,
			ConnectorConfiguration config, IntegrityLM integrityLM, DateTime asOfDate, String asOfLabel,
			boolean showFullMetadata, String effectiveUser) throws Exception {
		if (field.getValue() instanceof List) {
			return createInfoTableFromList(field, fieldDefinition, config, integrityLM, asOfDate, asOfLabel,
					showFullMetadata, effectiveUser);
		} else if (field.getValue() instanceof Item) {
			return createInfoTableFromItem(field, fieldDefinition, config, integrityLM, asOfDate, asOfLabel,
					showFullMetadata, effectiveUser);
		} else {
			return createInfoTableFromField(field, config, integrityLM, asOfDate, asOfLabel, showFullMetadata,
					effectiveUser);
		}
	}

	@SuppressWarnings("unchecked")
	private static InfoTable createGenericInfoTable(List items) throws Exception {
		// The fallback table has one string column named Integrity_MKS_API_Item and one row per
		// list entry, holding that entry's toString().
		InfoTable multiValues = new InfoTable(
				TWXDataShapeUtils.createDataShapeDefinition("Integrity_MKS_API_Item"));
		for (Object item : items) {
			ValueCollection row = new ValueCollection();
			row.SetStringValue("Integrity_MKS_API_Item", item.toString());
			multiValues.addRow(row);
		}
		return multiValues;
	}

	@SuppressWarnings("unchecked")
	private static InfoTable createInfoTableFromList(Field field, FieldDefinition fieldDefinition,
			ConnectorConfiguration config, IntegrityLM integrityLM, DateTime asOfDate, String asOfLabel,
			boolean showFullMetadata, String effectiveUser) throws Exception {
		// A ValueListImpl yields a string column named after the field, and an ItemListImpl yields
		// full item rows. Any other list type, or a builder that returns null or no rows, falls
		// back to the generic string table. For example, a ValueList of three values gives three
		// rows under the field's own name.
		List items = field.getList();
		InfoTable infoTable = null;

		/*
		 * If the response comes with computed value for FVA field (e.g
		 * Spec.requirement::Field), we will obtain this value from impl.ValueList
		 * instead than an ItemList
		 */
		if (items instanceof ValueListImpl) {
			infoTable = createInfotableFromValueList(field.getName(), (ValueListImpl) items);
		} else if (items instanceof ItemListImpl) {
			infoTable = createInfotableFromItemList((ItemListImpl) items, fieldDefinition, config, integrityLM,
					asOfDate, asOfLabel, showFullMetadata, effectiveUser);
		}

		if (infoTable != null && infoTable.getLength() > 0) {
			return infoTable;
		}
		/*
		 * If nothing was found, create a String based array (for FVA fields)
		 */
		return createGenericInfoTable(items);
	}

	@SuppressWarnings("unchecked")
	private static InfoTable createInfoTableFromItem(Field field, FieldDefinition fieldDefinition,
			ConnectorConfiguration config, IntegrityLM integrityLM, DateTime asOfDate, String asOfLabel,
			boolean showFullMetadata, String effectiveUser) throws Exception {
		// The nested item is filtered by the data shape aspect of the field's definition, so it
		// follows the same skip rules as a top-level item.
		ValueCollection resultRow = processItem(field.getItem(),
				TWXDataShapeUtils.getDataShapeAspect(fieldDefinition), config, integrityLM, asOfDate, asOfLabel,
				showFullMetadata, effectiveUser);

		// The table's fields come from the row's keys. The metadata columns are then declared on
		// the table, and the metadata values are set on resultRow.
		InfoTable infoTable = resultRow.toInfoTable();
		addMetadataFieldsToTable(infoTable, showFullMetadata);
		addRowMetadataValues(resultRow, showFullMetadata, field.getItem());

		return infoTable;
	}

	private static InfoTable createInfoTableFromField(Field field, ConnectorConfiguration config,
			IntegrityLM integrityLM, DateTime asOfDate, String asOfLabel, boolean showFullMetadata,
			String effectiveUser) throws Exception {
		InfoTable infoTable = new InfoTable();
		// The column's type comes from the API data type alone, and processField gets this same
		// definition, so the value is written with the type the column was declared with.
		infoTable.addField(new FieldDefinition(field.getName(), CommandResponseUtils.getTWXBaseType(field)));
		ValueCollection row = new ValueCollection();
		processField(field, row, field.getName(), infoTable.getField(field.getName()), config, integrityLM, asOfDate,
				asOfLabel, showFullMetadata, effectiveUser);
		infoTable.addRow(row);
		return infoTable;
	}

	private static InfoTable createInfotableFromValueList(String fieldName, ValueListImpl valueList) throws Exception {
		// Returns null for a null or empty list, which makes createInfoTableFromList fall back to
		// the generic table.
		if (valueList != null && !valueList.isEmpty()) {
			InfoTable infoTable = new InfoTable();
			infoTable.addField(new FieldDefinition(fieldName, BaseTypes.STRING));

			for (Object value : valueList) {
				String val = value.toString();
				ValueCollection row = new ValueCollection();
				row.SetStringValue(fieldName, val);
				if (!row.isEmpty()) {
					infoTable.addRow(row);
				}
			}
			return infoTable;
		}
		return null;
	}

	/**
	 * Returns null for a null or empty list. Otherwise it builds one row per item, each carrying
	 * the item-name column and, when requested, the context column.
	 */
	private static InfoTable createInfotableFromItemList(ItemListImpl itemList, FieldDefinition fieldDefinition,
			ConnectorConfiguration config, IntegrityLM integrityLM, DateTime asOfDate, String asOfLabel,
			boolean showFullMetadata, String effectiveUser) throws Exception {
		if (itemList != null && !itemList.isEmpty()) {
			InfoTable infoTable = new InfoTable();
			addMetadataFieldsToTable(infoTable, showFullMetadata);

			for (Object item : itemList) {
				ValueCollection row = processItem((Item) item,
						TWXDataShapeUtils.getDataShapeAspect(fieldDefinition), config, integrityLM, asOfDate, asOfLabel,
						showFullMetadata, effectiveUser);
				addRowMetadataValues(row, showFullMetadata, (Item) item);

				// Columns are added as new keys appear, typed from the first row that has them.
				// For example, items with fields {A,B} then {B,C} produce the columns
				// Integrity_MKS_API_Item, A, B and C, and the first row has no C value.
				for (String key : row.keySet()) {
					if (!infoTable.hasField(key)) {
						infoTable.addField(new FieldDefinition(key, row.getPrimitive(key).getBaseType()));
					}
				}
				if (!row.isEmpty()) {
					infoTable.addRow(row);
				}

			}
			return infoTable;
		}
		return null;
	}

	/**
	 * Must run before rows are added, so that the metadata values set by addRowMetadataValues land
	 * in declared columns.
	 */
	private static void addMetadataFieldsToTable(InfoTable infoTable, boolean showFullMetadata) {
		infoTable.addField(new FieldDefinition("Integrity_MKS_API_Item", BaseTypes.STRING));
		if (showFullMetadata) {
			infoTable.addField(
					new FieldDefinition("Integrity_MKS_API_Item_Context", BaseTypes.INFOTABLE));
		}
	}

	private static void addRowMetadataValues(ValueCollection row, boolean showFullMetadata, Item item)
			throws Exception {
		row.SetStringValue("Integrity_MKS_API_Item", item.toString());
		if (showFullMetadata) {
			row.SetInfoTableValue("Integrity_MKS_API_Item_Context", getItemFullMetadata(item));
		}
	}

	@SuppressWarnings("unchecked")
	private static InfoTable getItemFullMetadata(Item item) throws Exception {
		InfoTable result = new InfoTable();
		ValueCollection row = new ValueCollection();
		Enumeration<Object> keys = item.getContextKeys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement().toString();
			result.addField(new FieldDefinition(key, BaseTypes.STRING));
			row.SetStringValue(key, item.getContext(key));
		}
		result.addRow(row);
		return result;
	}

	/**
	 * Writes nothing when the value is null or empty. Otherwise it writes the value using the
	 * column's declared type, or as a string when the type is not JSON, XML or PASSWORD.
	 */
	private static void processStringBasedField(BaseTypes type, Field field, ValueCollection values, String fieldName)
			throws Exception {
		String value = null;

		// For an Item whose model type is im.Field, the item's id is used as the value instead of
		// its string form.
		if ("com.mks.api.response.Item".equals(field.getDataType())
				&& "im.Field".equals(field.getItem().getModelType())) {
			// Cover a few use cases in which this is a Field that needs to be returned
			value = field.getItem().getId();
		} else {
			value = field.getValueAsString();
		}

		if (value == null || value.isEmpty()) {
			return;
		}

		// Process here the specific case of FVA specially relationship
		// field which is backedby another field
		if (fieldName.equals("backedBy") && field.getDataType().equals("com.mks.api.response.Item")) {

			Item item = field.getItem();
			if (item.contains("backedBy")) {
				String referencedField = item.getField("backedBy").getValueAsString();
				// Requiring the referenced name to be shorter than value keeps the substring end
				// index at zero or above.
				if (!referencedField.isEmpty() && referencedField.length() < value.length()) {
					String relationShipField = value.substring(0, value.length() - referencedField.length() - 1);
					values.SetStringValue(
							"INTERNAL_RELATIONSHIP_FIELD_FOR_FVA_FIELD_" + referencedField,
							relationShipField);
					value = referencedField; // return the actual real indexed relationship field instead
				}
			}
		}

		switch (type) {
		case JSON:
			// The JSONObject constructor throws on text that is not a JSON object, and that
			// exception propagates out of the whole processing call.
			values.SetJSONValue(fieldName, new JSONObject(value));
			break;
		case XML:
			values.SetXMLValue(fieldName, value);
			break;
		case PASSWORD:
			values.put(fieldName, new PasswordPrimitive(value));
			break;
		default:
			values.SetStringValue(fieldName, value);
			break;
		}
	}

	@SuppressWarnings("unchecked")
	public static APIException getRootException(APIException exception) {
		Response response = exception.getResponse();
		if (response == null) {
			return exception;
		}
		WorkItemIterator workItemsIterator = response.getWorkItems();

		try {
			// Walking the work items surfaces the wrapped exception, if any
			while (workItemsIterator.hasNext()) {
				workItemsIterator.next();
			}
		} catch (APIException e2) {
			return e2;
		}

		return exception;

	}

	/**
	 * Processes the response of a segment content call into an infotable
	 */
	public static InfoTable processSegmentContent(Response response, DataShapeDefinition contentDefinition,
			ConnectorConfiguration config, IntegrityLM integrityLM, DateTime asOfDate, String asOfLabel,
			String effectiveUser) throws Exception {
		// Context values are copied only for columns the content shape declares. The parentId
		// column is filled from the "parent" context key.
		InfoTable result = new InfoTable(contentDefinition);
		WorkItemIterator it = response.getWorkItems();
		// To skip first item that correspond to the result for the call itself
		WorkItem workItem = it.next();

		while (it.hasNext()) {
			workItem = it.next();
			ValueCollection vc = processItem(workItem, contentDefinition, config, integrityLM, asOfDate, asOfLabel,
					false, effectiveUser);
			try {
				if (contentDefinition.hasField("modelType"))
					vc.SetStringValue("modelType", workItem.getModelType());
				if (contentDefinition.hasField("segment"))
					vc.SetStringValue("segment",
							workItem.getContext("segment"));
				if (contentDefinition.hasField("parentId"))
					vc.SetStringValue("parentId",
							workItem.getContext("parent"));
			} catch (Exception e) {
				LOGGER.error("Unable to process modelType and/or segment from item context properties" + e);
				throw e;
			}

			result.addRow(vc);
		}
		return result;
	}

	/**
	 * Processes related items, adding the relationship fields as infotable fields
	 * and optionally the expand level of each row
	 */
	public static InfoTable processRelatedItems(Response response, DataShapeDefinition definition,
			InfoTable relationshipFields, boolean showExpandLevel, ConnectorConfiguration config,
			IntegrityLM integrityLM, DateTime asOfDate, String asOfLabel, String effectiveUser) throws Exception {

		// Each name in relationshipFields is added to the definition as an INFOTABLE column, so
		// the processItem filter keeps related-item fields instead of skipping them as undefined.
		Map<String, BaseTypes> fieldsMap = new HashMap<String, BaseTypes>();
		TWXInfoTableUtils.iterateGenericStringList(relationshipFields,
				(relationshipField) -> fieldsMap.put(relationshipField, BaseTypes.INFOTABLE));
		TWXDataShapeUtils.addFieldsToDataShape(definition, fieldsMap);

		InfoTable result = processWorkItems(response, definition, config, integrityLM, asOfDate, asOfLabel,
				effectiveUser);
		if (!showExpandLevel)
			return result;

		String expandLevel = "expand-level";
		result.addField(new FieldDefinition(expandLevel, BaseTypes.STRING));

		// The rows are paired with a second walk over the work items, strictly by position, and
		// pairing stops at whichever sequence ends first.
		WorkItemIterator workItemsIterator = response.getWorkItems();
		Iterator<ValueCollection> resultIterator = result.getRows().iterator();

		while (workItemsIterator.hasNext() && resultIterator.hasNext()) {
			WorkItem item = workItemsIterator.next();
			ValueCollection resultRow = resultIterator.next();
			resultRow.SetStringValue(expandLevel, item.getContext(expandLevel));
		}
		return result;

	}

	/**
	 * Try to transform the base Type from the given FieldDefinition (if exists) or
	 * from the data type of the IM Field
	 */
	private static BaseTypes getTWXBaseType(Field field, FieldDefinition defaultFieldDefinition) {
		// A field definition from the data shape takes precedence over the type inferred from the
		// API data type.
		if (defaultFieldDefinition != null) {
			return defaultFieldDefinition.getBaseType();
		} else {
			return getTWXBaseType(field);
		}
	}

	/**
	 * Transforms the Data Type from an im.Field into a corresponding base type
	 * 
	 * @param field
	 * @return the corresponding TWX BaseType for the given im.Field
	 */
	public static BaseTypes getTWXBaseType(Field field) {
		BaseTypes result;
		// define Field Datatype
		if (field != null && field.getDataType() != null) {
			switch (field.getDataType()) {
			case "java.lang.Double":
			case "java.lang.Float":
				result = BaseTypes.NUMBER;
				break;
			case "java.util.Date":
				result = BaseTypes.DATETIME;
				break;
			case "java.lang.Integer":
				result = BaseTypes.INTEGER;
				break;
			case "java.lang.Long":
				result = BaseTypes.LONG;
				break;
			case "com.mks.api.response.ItemList":
			case "com.mks.api.response.ValueList":
			case "com.mks.api.response.Item":
				result = BaseTypes.INFOTABLE;
				break;
			case "java.lang.Boolean":
				result = BaseTypes.BOOLEAN;
				break;
			default:
				result = BaseTypes.STRING;
				break;
			}
		} else {
			result = BaseTypes.STRING;
		}

		return result;
	}

}
