/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.types.data.queries;

import com.thingworx.metadata.DataShapeDefinition;
import com.thingworx.types.InfoTable;
import com.thingworx.types.data.filters.AndFilterCollection;
import com.thingworx.types.data.filters.BetweenFilter;
import com.thingworx.types.data.filters.FilterCollection;
import com.thingworx.types.data.filters.IFilter;
import com.thingworx.types.data.filters.LikeFilter;
import com.thingworx.types.data.filters.MissingValueFilter;
import com.thingworx.types.data.filters.OrFilterCollection;
import com.thingworx.types.data.filters.RangeFilter;
import com.thingworx.types.data.filters.SetFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** A query of the form {"filters": {...}}, with filter types in any case. */
public class Query {
    private static final List<String> RANGE_TYPES = List.of("LT", "LE", "EQ", "GE", "GT", "NE");
    private static final int[] MATCH_TYPES = { 1, 2, 0, -2, -1, -3 };
    private final JSONObject json;
    private IFilter filters;

    public Query() {
        this.json = new JSONObject();
    }

    public Query(JSONObject json) {
        this.json = json;
        parseQuery(null);
    }

    /** Rebuilds the filters with each value converted to its field's base type in the shape. */
    public void parseQuery(DataShapeDefinition shape) {
        // Only the filters key is read here, and any sorts list in the query is ignored. ThingWorx
        // queries also take sorts, but processQuery in this stub keeps the table's row order.
        if (json.has("filters")) {
            filters = buildFilter(json.getJSONObject("filters"), shape);
        }
    }

    public IFilter getFilters() {
        return filters;
    }

    public void setFilters(IFilter filters) {
        this.filters = filters;
    }

    /** A table of the same shape with the rows that match the filters. */
    public InfoTable processQuery(InfoTable table) {
        InfoTable result = new InfoTable(table.getDataShape());
        table.getRows().stream().filter(row -> filters == null || filters.matches(row)).forEach(result::addRow);
        return result;
    }

    private static IFilter buildFilter(JSONObject filter, DataShapeDefinition shape) {
        String type = filter.getString("type").toUpperCase(Locale.ROOT);
        String field = filter.optString("fieldName", null);
        switch (type) {
            case "AND":
            case "OR":
                FilterCollection collection = type.equals("AND") ? new AndFilterCollection() : new OrFilterCollection();
                JSONArray children = filter.getJSONArray("filters");
                for (int i = 0; i < children.length(); i++) {
                    collection.addFilter(buildFilter(children.getJSONObject(i), shape));
                }
                return collection;
            case "BETWEEN":
            case "NOTBETWEEN":
                return new BetweenFilter(field, convert(filter.opt("from"), field, shape), convert(filter.opt("to"), field, shape), type.equals("BETWEEN"));
            case "LIKE":
            case "NOTLIKE":
                return new LikeFilter(field, filter.getString("value"), type.equals("LIKE"));
            case "IN":
            case "NOTIN":
                List<Object> items = new ArrayList<>();
                filter.getJSONArray("values").forEach(value -> items.add(convert(value, field, shape)));
                return new SetFilter(field, items, type.equals("IN"));
            case "MISSING":
            case "NOTMISSING":
                return new MissingValueFilter(field, type.equals("MISSING"));
            default:
                // Filter types that ThingWorx queries accept but this stub does not build, such as
                // MATCHES and TAGGED, reach this default and throw.
                int index = RANGE_TYPES.indexOf(type);
                if (index < 0) {
                    throw new IllegalArgumentException("Unknown filter type " + type);
                }
                return new RangeFilter(field, MATCH_TYPES[index], convert(filter.opt("value"), field, shape));
        }
    }

    private static Object convert(Object value, String field, DataShapeDefinition shape) {
        if (value == null || JSONObject.NULL.equals(value)) {
            return null;
        }
        if (shape == null || !shape.hasField(field)) {
            return value;
        }
        return shape.getFieldDefinition(field).getBaseType().toPrimitive(value).getValue();
    }
}
