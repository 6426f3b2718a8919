package com.alrefen.imcreader.data;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton DAO for download rows. init must be called before use. Until then lookups return null
 * or an empty list and saves do nothing.
 */
public class OrmLiteDownloadDAO {
    private DatabaseHelper databaseHelper;
    private static OrmLiteDownloadDAO instance;

    private OrmLiteDownloadDAO() {}

    public static synchronized OrmLiteDownloadDAO getInstance() {
        if (instance == null) {
            instance = new OrmLiteDownloadDAO();
        }
        return instance;
    }

    public void init(DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
    }

    /**
     * Returns null for a null id or one that has no row.
     */
    public Download getDownload(Long id) {
        Download download = null;

        if (id != null && databaseHelper != null) {
            try {
                Dao<Download, Long> downloadDao = databaseHelper.getDownloadDao();
                download = downloadDao.queryForId(id);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return download;
    }

    /**
     * Creates the row when it is new (or its row has gone), updates it otherwise, and returns its
     * id. A null download saves nothing and returns null.
     */
    public Long saveDownloadToDatabase(Download download) {
        Long downloadId = null;

        if (download != null && databaseHelper != null) {
            try {
                Dao<Download, Long> downloadDao = databaseHelper.getDownloadDao();
                downloadDao.createOrUpdate(download);
                downloadId = download.getId();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return downloadId;
    }

    public void deleteDownloadFromDatabase(Long id) {
        if (id != null && databaseHelper != null) {
            try {
                Dao<Download, Long> downloadDao = databaseHelper.getDownloadDao();
                downloadDao.deleteById(id);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    public List<Download> getAllFiles() {
        List<Download> downloads = new ArrayList<Download>();

        if (databaseHelper != null) {
            try {
                Dao<Download, Long> downloadDao = databaseHelper.getDownloadDao();
                downloads = downloadDao.queryForAll();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return downloads;
    }

    /**
     * Where the file lives on the device, or null when there is no such row.
     */
    public String getLocalPathForDownload(Long id) {
        Download download = getDownload(id);
        return (download != null) ? download.getDownloadedPath() : null;
    }

    /**
     * The remote address of the file, or null when there is no such row.
     */
    public String getURLPathForDownload(Long id) {
        Download download = getDownload(id);
        return (download != null) ? download.getUrlPath() : null;
    }
}
