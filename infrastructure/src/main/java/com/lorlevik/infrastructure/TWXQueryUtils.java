package com.lorlevik.infrastructure;

import com.thingworx.metadata.DataShapeDefinition;
import com.thingworx.types.InfoTable;
import com.thingworx.types.data.filters.AndFilterCollection;
import com.thingworx.types.data.filters.FilterCollection;
import com.thingworx.types.data.filters.IFilter;
import com.thingworx.types.data.filters.OrFilterCollection;
import com.thingworx.types.data.filters.RangeFilter;
import com.thingworx.types.data.filters.SetFilter;
import com.thingworx.types.data.queries.Query;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reusable functions for constructing/deconstructing queries sent into services, and filtering infotables by queries.
 */
public class TWXQueryUtils {

    // filter type names used in the query JSON
    private static final String FILTER_TYPE_NOTIN = "NOTIN";
    /**
     * These strings are the "type" values written into the query JSON produced below.
     */
    private static final String FILTER_TYPE_IN = "IN";
    private static final String FILTER_TYPE_OR = "OR";
    private static final String FILTER_TYPE_AND = "AND";
    private static final String FILTER_TYPE_NOTEQUALS = "NE";
    private static final String FILTER_TYPE_LESSTHANOREQUALS = "LE";
    private static final String FILTER_TYPE_LESSTHAN = "LT";
    private static final String FILTER_TYPE_GREATERTHANOREQUALS = "GE";
    private static final String FILTER_TYPE_GREATERTHAN = "GT";
    private static final String FILTER_TYPE_EQUALS = "EQ";

    /**
     * Create a query object for use in a <code>filterInfoTable()</code> call.
     * 
     * @param json JSON definition of the query.
     * @param dataShape data shape definition the query is parsed against.
     * @return Properly configured query built using the JSON definition and data shape definition.
     */
    public static Query createQuery(JSONObject json, DataShapeDefinition dataShape) throws Exception {
        // parseQuery resolves the query against the data shape before it is returned.
        Query result = new Query(json);
        result.parseQuery(dataShape);
        return result;
    }

    /**
     * Specifies a filter to run against an infotable to prune rows out pursuant to a given query. Filters on fields
     * that aren't in the data shape are ignored.
     * 
     * @param input Original infotable
     * @param query Query definition to apply to the infotable
     * @param dataShape Expected data shape of the input
     * @return a new Infotable that's been filtered by the given query, or the input if no filter applies.
     */
    public static InfoTable filterInfoTable(InfoTable input, Query query, DataShapeDefinition dataShape) throws Exception {
        // A null query, or a query without filters, leaves filter null, and the input is returned
        // as is.
        IFilter filter = null;
        if (query != null && query.getFilters() != null) {
            filter = processFilter(query.getFilters(), dataShape);
        }

        if (filter == null) {
            // This returns the input table itself, not a copy.
            return input;
        }
        // Runs only the pruned filter, so other settings of the given query are not applied here.
        Query q = new Query();
        q.setFilters(filter);
        return q.processQuery(input);
    }

    // PRIVATE HELPERS FOR FILTERING INFOTABLES APART

    /**
     * Iterates through found filters to see if they can be applied here. Removes any fields that weren't defined in in
     * the given data shape.
     */
    private static IFilter processFilter(IFilter queryFilter, DataShapeDefinition dataShape) {
        // Leaf filters survive only if their field is in the data shape; collections are rebuilt
        // recursively.
        if (queryFilter instanceof FilterCollection) {
            return processFilterCollection((FilterCollection) queryFilter, dataShape);
        } else if (dataShape.hasField(queryFilter.getFieldName())) {
            return queryFilter;
        } else {
            return null;
        }
    }

    private static IFilter processFilterCollection(FilterCollection filterCollection, DataShapeDefinition dataShape) {

        FilterCollection result;
        // Any collection that is not an OR is rebuilt as an AND.
        if (filterCollection instanceof OrFilterCollection) {
            result = new OrFilterCollection();
        } else {
            result = new AndFilterCollection();
        }

        // Dropping a child loosens an AND and narrows an OR. For example, AND(a=1, missing=2)
        // becomes AND(a=1).
        for (IFilter f : filterCollection.getFilters()) {
            IFilter processedFilter = processFilter(f, dataShape);
            if (processedFilter != null) {
                result.addFilter(processedFilter);
            }
        }

        // A collection with no surviving children is dropped entirely, so its parent treats it as
        // absent.
        if (result.getFilterCount() > 0) {
            return result;
        } else {
            return null;
        }
    }

    // PUBLIC HELPERS USED TO CONVERT BETWEEN FILTERS AND QUERIES

    /**
     * Uses the input filter to filter the objects.
     * @param objects Objects in the infotable must be named as per the assumed entity fields.
     * @throws Exception problems terminate the caller's execution.
     * @return an infotable with only the rows from the object parameter that match the filter
     */
    public static InfoTable applyFilter(InfoTable objects, IFilter filter) throws Exception {

        // create a query using the filter
        Query query = new Query();
        // Unlike filterInfoTable, this does not check the filter against a data shape; every field
        // in it is used as given.
        query.setFilters(filter);

        // apply the query with your filter
        return query.processQuery(objects);
    }

    /**
     * Converts a query object into a JSON object that can be passed into services that take a Query in their parameters.
     * @param query the Query object that contains field name/value configurations
     * @return A representation of the Query as a JSON object
     * @throws Exception
     */
    public static JSONObject convertQueryToJson(Query query) throws Exception {

        // process any filters
        if (query.getFilters() != null) {
            // Output has the form {"filters": {...}}. A query without filters gives an empty
            // object.
            return new JSONObject().put("filters", convertFilterToJson(query.getFilters()));
        }

        // otherwise
        return new JSONObject();
    }

    /**
     * Converts a filter to a filter collection.
     * @param filter leaf filter node
     * @return A FilterCollection instance containing the filter, can be used in a query.
     */
    public static FilterCollection getFilterCollection(IFilter filter) {
        // A lone leaf is wrapped in an AND collection. With one member, AND and OR match the same
        // rows.
        if (filter instanceof FilterCollection) {
            return (FilterCollection) filter;
        } else {
            FilterCollection filterCollection = new AndFilterCollection();
            filterCollection.addFilter(filter);
            return filterCollection;
        }
    }

    /**
     * Converts a filter to JSON; unsupported filter types give an empty object.
     */
    private static JSONObject convertFilterToJson(IFilter filter) throws Exception {

        // Dispatches on the runtime type to the typed overloads. Unsupported types give an empty
        // object.
        if (filter instanceof FilterCollection) {
            FilterCollection filterCollection = (FilterCollection) filter;
            return convertFilterToJson(filterCollection);

        } else if (filter instanceof RangeFilter) {
            RangeFilter rangeFilter = (RangeFilter) filter;
            return convertFilterToJson(rangeFilter);

        } else if (filter instanceof SetFilter) {
            SetFilter setFilter = (SetFilter) filter;
            return convertFilterToJson(setFilter);

        }

        // otherwise
        return new JSONObject();
    }

    private static JSONObject convertFilterToJson(FilterCollection filterCollection) throws Exception {
        JSONArray filtersJsonArray = new JSONArray();
        for (IFilter filter : filterCollection.getFilters()) {
            JSONObject jsonFilter = convertFilterToJson(filter);
            // Empty objects from unsupported children are left out of the array. A nested
            // collection is always kept, even when its own array is empty.
            if (jsonFilter.length() > 0) {
                filtersJsonArray.put(jsonFilter);
            }
        }

        JSONObject filters = new JSONObject();
        filters.put("filters", filtersJsonArray);
        // Anything that is not an AndFilterCollection is labelled OR.
        filters.put("type", (filterCollection instanceof AndFilterCollection ? FILTER_TYPE_AND : FILTER_TYPE_OR));
        return filters;
    }

    private static JSONObject convertFilterToJson(SetFilter setFilter) throws JSONException {
        JSONObject queryFilter = new JSONObject();
        queryFilter.put("fieldName", setFilter.getFieldName());
        // isInclusive decides between IN and NOTIN.
        queryFilter.put("type", (setFilter.isInclusive() ? FILTER_TYPE_IN : FILTER_TYPE_NOTIN));
        queryFilter.put("values", setFilter.getMatchItems());
        return queryFilter;
    }

    private static JSONObject convertFilterToJson(RangeFilter rangeFilter) throws Exception {
        JSONObject queryFilter = new JSONObject();
        queryFilter.put("fieldName", rangeFilter.getFieldName());
        queryFilter.put("type", getFilterType(rangeFilter.getMatchType()));
        queryFilter.put("value", rangeFilter.getMatchValue());
        return queryFilter;
    }

    /**
     * Maps a range filter match type to its JSON filter type name.
     */
    private static String getFilterType(int rangeFilterOperator) {
        // Maps each match type to its JSON name. For example, 0 gives EQ and 1 gives LT. Any other
        // value falls through to an empty type string.
        switch (rangeFilterOperator) {
            case -3:
                return FILTER_TYPE_NOTEQUALS;
            case -2:
                return FILTER_TYPE_GREATERTHANOREQUALS;
            case -1:
                return FILTER_TYPE_GREATERTHAN;
            case 0:
                return FILTER_TYPE_EQUALS;
            case 1:
                return FILTER_TYPE_LESSTHAN;
            case 2:
                return FILTER_TYPE_LESSTHANOREQUALS;
        }
        // otherwise
        return "";
    }

}
