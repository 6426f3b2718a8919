package com.alrefen.imcreader.data;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;

/**
 * Singleton key/value store over the preference table. Every value is kept as text: longs and
 * booleans are written as their decimal or "true"/"false" form and parsed when read, so a value
 * written under one type can be read under another. init must be called before use. Until then
 * reads give the absent value and writes do nothing.
 */
public class OrmLitePreferenceDAO {
    private DatabaseHelper databaseHelper;
    private static OrmLitePreferenceDAO instance;

    private OrmLitePreferenceDAO() {}

    public static synchronized OrmLitePreferenceDAO getInstance() {
        if (instance == null) {
            instance = new OrmLitePreferenceDAO();
        }
        return instance;
    }

    public void init(DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
    }

    /**
     * The stored row for this name, or null when none is stored.
     */
    public Preference getPreference(String name) {
        Preference preference = null;

        if (databaseHelper != null) {
            try {
                Dao<Preference, Long> preferenceDao = databaseHelper.getPreferenceDao();
                preference = preferenceDao.queryBuilder().where()
                        .eq(Preference.FIELD_NAME_NAME, new SelectArg(name)).queryForFirst();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return preference;
    }

    /**
     * Stores the value under this name, replacing any value stored before.
     */
    private synchronized void insertPrefsFieldValue(String name, String value) {
        if (databaseHelper != null) {
            try {
                Dao<Preference, Long> preferenceDao = databaseHelper.getPreferenceDao();
                Preference preference = getPreference(name);
                if (preference == null) {
                    preferenceDao.create(new Preference(name, value));
                } else {
                    preference.setValue(value);
                    preferenceDao.update(preference);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    private String prefsFieldValue(String name) {
        Preference preference = getPreference(name);
        return (preference != null) ? preference.getValue() : null;
    }

    public void insertPrefsFieldStringValue(String name, String value) {
        insertPrefsFieldValue(name, value);
    }

    public void insertPrefsFieldLongValue(String name, Long value) {
        insertPrefsFieldValue(name, (value != null) ? value.toString() : null);
    }

    public void insertPrefsFieldBooleanValue(String name, boolean value) {
        insertPrefsFieldValue(name, String.valueOf(value));
    }

    /**
     * Null when nothing is stored under this name.
     */
    public String prefsFieldStringValue(String name) {
        return prefsFieldValue(name);
    }

    /**
     * Null when nothing is stored, or when the stored text is not a whole number (for example
     * "null").
     */
    public Long prefsFieldLongValue(String name) {
        Long returnValue = null;
        String value = prefsFieldValue(name);

        if (value != null) {
            try {
                returnValue = Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                returnValue = null;
            }
        }

        return returnValue;
    }

    /**
     * True only when "true" is stored under this name; false when nothing is stored.
     */
    public boolean prefsFieldBooleanValue(String name) {
        return Boolean.parseBoolean(prefsFieldValue(name));
    }
}
