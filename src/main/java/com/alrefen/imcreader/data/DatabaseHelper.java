/*
 * Opens the local SQLite database through OrmLite and creates its eight entity tables on first
 * use. It also hands out one cached DAO per entity. getInstance supplies a single shared helper.
 * Each DAO getter builds its DAO on the first call and returns that same object afterwards. On a
 * version upgrade every table is dropped and recreated, so stored rows do not survive it.
 */
package com.alrefen.imcreader.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
  private static final String DB_NAME = "issues.db";
  /**
   * SQLiteOpenHelper compares this with the version stored in the database file. Raising it
   * triggers onUpgrade, which here wipes and recreates all tables.
   */
  private static final int DB_VERSION = 1;
  /**
   * Set on the first getInstance call and kept for the life of the process.
   */
  private static DatabaseHelper databaseHelper;
  private Dao<CarouselMedia, Long> carouselMediaDao = null;
  private Dao<DataCaptureFormData, Long> dataCaptureFormDataDao = null;
  private Dao<Issue, Long> issueDao = null;
  private Dao<IssueScreenshot, Long> issueScreenshotsDao = null;
  private Dao<Preference, Long> preferenceDao = null;
  private Dao<PurchasedReceipt, Long> purchasedReceiptDao = null;
  private Dao<Subscription, Long> subscriptionDao = null;
  private Dao<Download, Long> downloadDao = null;
  
  public DatabaseHelper(Context ctx) {
    super(ctx, DB_NAME, null, DB_VERSION);

    Environment.getExternalStorageDirectory().toString();
  }

  /**
   * Get an instance of the singleton.
   */
  public static DatabaseHelper getInstance(Context context) {

    // Only the context from the first call is used; later calls return the existing helper and
    // ignore their argument.
    if (databaseHelper == null) {
      databaseHelper = new DatabaseHelper(context);
    }

    return databaseHelper;

  }

  /**
   * Called by SQLiteOpenHelper when the database does not exist yet. The tables are created in the
   * listed order inside one try block. An SQLException therefore stops at the failing table and
   * leaves the later tables uncreated, and the error is only printed.
   */
  @Override
  public void onCreate(SQLiteDatabase db, ConnectionSource cs) {

    try {
      // create all the tables
      TableUtils.createTable(cs, CarouselMedia.class);
      TableUtils.createTable(cs, DataCaptureFormData.class);
      TableUtils.createTable(cs, Issue.class);
      TableUtils.createTable(cs, IssueScreenshot.class);
      TableUtils.createTable(cs, Preference.class);
      TableUtils.createTable(cs, PurchasedReceipt.class);
      TableUtils.createTable(cs, Subscription.class);
      TableUtils.createTable(cs, Download.class);

    } catch (SQLException e) {
      e.printStackTrace();
    }

  }

  @Override
  public void onUpgrade(SQLiteDatabase db, ConnectionSource cs, int oldV, int newV) {

    // Each drop passes ignoreErrors as true, so a table that is already missing does not abort the
    // sequence. Rebuilding goes through onCreate, so both paths share one table list.
    try {
      TableUtils.dropTable(cs, CarouselMedia.class, true);
      TableUtils.dropTable(cs, DataCaptureFormData.class, true);
      TableUtils.dropTable(cs, Issue.class, true);
      TableUtils.dropTable(cs, IssueScreenshot.class, true);
      TableUtils.dropTable(cs, Preference.class, true);
      TableUtils.dropTable(cs, PurchasedReceipt.class, true);
      TableUtils.dropTable(cs, Subscription.class, true);
      TableUtils.dropTable(cs, Download.class, true);
      onCreate(db, cs);
    } catch (SQLException e) {

      // If a drop fails, the drops after it and the rebuild are skipped; the version numbers are
      // logged for diagnosis.
      Log.e("IMCReader", "Unable to upgrade database from: " + oldV + " to: " + newV, e);

      e.printStackTrace();
    }

  }

  /**
   * Get the DAO for a particular Class.
   */
  public Dao<CarouselMedia, Long> getCarouselMediaDao() throws SQLException {
    // Lazy cache: getDao runs once per helper and the field keeps its result. Every getter below
    // follows the same pattern.
    if (carouselMediaDao == null) {
      carouselMediaDao = getDao(CarouselMedia.class);
    }
    return carouselMediaDao;
  }

  public Dao<DataCaptureFormData, Long> getDataCaptureFormDataDao() throws SQLException {
    if (dataCaptureFormDataDao == null) {
      dataCaptureFormDataDao = getDao(DataCaptureFormData.class);
    }
    return dataCaptureFormDataDao;
  }

  public Dao<Issue, Long> getIssueDao() throws SQLException {
    if (issueDao == null) {
      issueDao = getDao(Issue.class);
    }
    return issueDao;
  }

  public Dao<IssueScreenshot, Long> getIssueScreenshotsDao() throws SQLException {
    if (issueScreenshotsDao == null) {
      issueScreenshotsDao = getDao(IssueScreenshot.class);
    }
    return issueScreenshotsDao;
  }

  public Dao<Preference, Long> getPreferenceDao() throws SQLException {
    if (preferenceDao == null) {
      preferenceDao = getDao(Preference.class);
    }
    return preferenceDao;
  }

  public Dao<PurchasedReceipt, Long> getPurchasedReceiptDao() throws SQLException {
    if (purchasedReceiptDao == null) {
      purchasedReceiptDao = getDao(PurchasedReceipt.class);
    }
    return purchasedReceiptDao;
  }

  public Dao<Subscription, Long> getSubscriptionDao() throws SQLException {
    if (subscriptionDao == null) {
      subscriptionDao = getDao(Subscription.class);
    }
    return subscriptionDao;
  }

  public Dao<Download, Long> getDownloadDao() throws SQLException {
    if (downloadDao == null) {
      downloadDao = getDao(Download.class);
    }
    return downloadDao;
  }

}
