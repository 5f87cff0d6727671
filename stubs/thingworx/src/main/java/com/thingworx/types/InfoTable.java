/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.types;

import com.thingworx.metadata.DataShapeDefinition;
import com.thingworx.metadata.FieldDefinition;
import com.thingworx.types.collections.ValueCollection;

import java.util.ArrayList;
import java.util.List;

/** Rows of values under a data shape. A row keeps names its shape lacks. */
public class InfoTable {
    private final DataShapeDefinition dataShape;
    private final List<ValueCollection> rows = new ArrayList<>();

    public InfoTable() {
        this(new DataShapeDefinition());
    }

    public InfoTable(DataShapeDefinition dataShape) {
        this.dataShape = dataShape;
    }

    public DataShapeDefinition getDataShape() {
        return dataShape;
    }

    public void addField(FieldDefinition field) {
        dataShape.addFieldDefinition(field);
    }

    public boolean hasField(String name) {
        return dataShape.hasField(name);
    }

    public FieldDefinition getField(String name) {
        return dataShape.getFieldDefinition(name);
    }

    public void addRow(ValueCollection row) {
        rows.add(row);
    }

    public ValueCollection getRow(int index) {
        return rows.get(index);
    }

    public ValueCollection getFirstRow() {
        return rows.isEmpty() ? null : rows.get(0);
    }

    public List<ValueCollection> getRows() {
        return rows;
    }

    public Integer getRowCount() {
        return rows.size();
    }

    public Number RowCount() {
        return rows.size();
    }

    public int getLength() {
        return rows.size();
    }

    /** Appends the other table's rows; with addMissingFields its fields that this shape lacks are added too. */
    public void addRowsFrom(InfoTable other, boolean addMissingFields) {
        if (addMissingFields) {
            other.getDataShape().getFields().values().stream().filter(field -> !hasField(field.getName())).forEach(this::addField);
        }
        rows.addAll(other.rows);
    }
}
