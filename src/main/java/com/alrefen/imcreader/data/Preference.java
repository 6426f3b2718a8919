package com.alrefen.imcreader.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * OrmLite entity for one app setting: a unique name and its value kept as text. Strings, longs
 * and booleans are all stored this way and parsed when read.
 */
@DatabaseTable
public class Preference {

    public static final String FIELD_NAME_ID = "id";
    public static final String FIELD_NAME_NAME = "name";
    public static final String FIELD_NAME_VALUE = "value";

    @DatabaseField(columnName = FIELD_NAME_ID, generatedId = true)
    private Long id;

    @DatabaseField(columnName = FIELD_NAME_NAME, unique = true)
    private String name;

    @DatabaseField(columnName = FIELD_NAME_VALUE)
    private String value;

    public Preference() {
        // needed by OrmLite
    }

    public Preference(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
