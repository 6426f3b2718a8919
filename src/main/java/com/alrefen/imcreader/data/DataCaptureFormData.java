/*
 * Holds one newsletter sign-up as a table row: OrmLite rebuilds each row through the no-argument
 * constructor and the setters, and the public column constants let queries name columns without
 * repeating the strings.
 */
package com.alrefen.imcreader.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * OrmLite entity for the newsletter form: the reader's first name, last name and email address.
 * OrmLiteDataCaptureFormDataDAO looks rows up by the "emailaddress" column.
 */
@DatabaseTable
public class DataCaptureFormData {

    public static final String FIELD_NAME_ID = "id";
    public static final String FIELD_NAME_FIRST_NAME = "firstname";
    public static final String FIELD_NAME_LAST_NAME = "lastname";
    /**
     * Renaming any of these strings changes the column OrmLite maps the field to, so rows already
     * stored under the old name would no longer be matched.
     */
    public static final String FIELD_NAME_EMAIL_ADDRESS = "emailaddress";

    /**
     * Left null until OrmLite inserts the row and assigns it, and there is no getter, so callers
     * never read it through this class.
     */
    @DatabaseField(columnName = FIELD_NAME_ID, generatedId = true)
    private Long id;

    @DatabaseField(columnName = FIELD_NAME_FIRST_NAME)
    private String firstName;

    @DatabaseField(columnName = FIELD_NAME_LAST_NAME)
    private String lastName;

    /**
     * Nothing here makes the address unique or required, so several rows may share one address or
     * have none.
     */
    @DatabaseField(columnName = FIELD_NAME_EMAIL_ADDRESS)
    private String emailAddress;

    public DataCaptureFormData() {
        // needed by OrmLite
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }
}
