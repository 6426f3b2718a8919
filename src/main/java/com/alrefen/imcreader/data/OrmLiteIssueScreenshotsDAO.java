package com.alrefen.imcreader.data;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton DAO for issue screenshots. init must be called before use. Until then lookups return
 * null or an empty list and saves do nothing.
 */
public class OrmLiteIssueScreenshotsDAO {
    private DatabaseHelper databaseHelper;
    private static OrmLiteIssueScreenshotsDAO instance;

    private OrmLiteIssueScreenshotsDAO() {}

    public static synchronized OrmLiteIssueScreenshotsDAO getInstance() {
        if (instance == null) {
            instance = new OrmLiteIssueScreenshotsDAO();
        }
        return instance;
    }

    public void init(DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
    }

    /**
     * The screenshot at this position of the issue's list, or null when there is none.
     */
    public IssueScreenshot getIssueScreenshot(Long issueId, int delta) {
        IssueScreenshot issueScreenshot = null;

        if (databaseHelper != null) {
            try {
                Dao<IssueScreenshot, Long> screenshotDao = databaseHelper.getIssueScreenshotsDao();
                issueScreenshot = screenshotDao.queryBuilder().where()
                        .eq(IssueScreenshot.FIELD_NAME_ISSUE_ID, new SelectArg(issueId))
                        .and().eq(IssueScreenshot.FIELD_NAME_IMAGE_DELTA, new SelectArg(delta))
                        .queryForFirst();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return issueScreenshot;
    }

    /**
     * Creates a new screenshot row or updates the stored one.
     */
    public void saveIssueScreenshotToDB(IssueScreenshot issueScreenshot) {
        if (issueScreenshot != null && databaseHelper != null) {
            try {
                Dao<IssueScreenshot, Long> screenshotDao = databaseHelper.getIssueScreenshotsDao();
                screenshotDao.createOrUpdate(issueScreenshot);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The issue's screenshots in feed order (by imageDelta); empty when it has none.
     */
    public List<IssueScreenshot> getAllIssueScreenshots(Long issueId) {
        List<IssueScreenshot> screenshots = new ArrayList<IssueScreenshot>();

        if (databaseHelper != null) {
            try {
                Dao<IssueScreenshot, Long> screenshotDao = databaseHelper.getIssueScreenshotsDao();
                screenshots = screenshotDao.queryBuilder().orderBy(IssueScreenshot.FIELD_NAME_IMAGE_DELTA, true)
                        .where().eq(IssueScreenshot.FIELD_NAME_ISSUE_ID, new SelectArg(issueId)).query();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return screenshots;
    }
}
