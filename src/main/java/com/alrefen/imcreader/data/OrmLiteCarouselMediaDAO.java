package com.alrefen.imcreader.data;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton DAO for the storefront carousel. init must be called before use. Until then lookups
 * return null, 0 or an empty list and changes do nothing.
 */
public class OrmLiteCarouselMediaDAO {
    private DatabaseHelper databaseHelper;
    private static OrmLiteCarouselMediaDAO instance;

    private OrmLiteCarouselMediaDAO() {}

    public static synchronized OrmLiteCarouselMediaDAO getInstance() {
        if (instance == null) {
            instance = new OrmLiteCarouselMediaDAO();
        }
        return instance;
    }

    public void init(DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
    }

    public long carouselMediaCount() {
        long count = 0;

        if (databaseHelper != null) {
            try {
                count = databaseHelper.getCarouselMediaDao().countOf();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return count;
    }

    /**
     * Every carousel item in feed order (by delta). The list is never null and may be changed by
     * the caller.
     */
    public List<CarouselMedia> getAllCarouselMedia() {
        List<CarouselMedia> carouselMediaList = new ArrayList<CarouselMedia>();

        if (databaseHelper != null) {
            try {
                Dao<CarouselMedia, Long> carouselMediaDao = databaseHelper.getCarouselMediaDao();
                carouselMediaList.addAll(carouselMediaDao.queryBuilder().orderBy(CarouselMedia.FIELD_NAME_DELTA, true).query());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return carouselMediaList;
    }

    /**
     * The item at this feed position, or null when there is none.
     */
    public CarouselMedia getCarouselMedia(int delta) {
        CarouselMedia carouselMedia = null;

        if (databaseHelper != null) {
            try {
                Dao<CarouselMedia, Long> carouselMediaDao = databaseHelper.getCarouselMediaDao();
                carouselMedia = carouselMediaDao.queryBuilder().where()
                        .eq(CarouselMedia.FIELD_NAME_DELTA, new SelectArg(delta)).queryForFirst();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return carouselMedia;
    }

    public void deleteAllCarouselMedia() {
        if (databaseHelper != null) {
            try {
                Dao<CarouselMedia, Long> carouselMediaDao = databaseHelper.getCarouselMediaDao();

                // A delete builder with no where clause removes every carousel row.
                DeleteBuilder<CarouselMedia, Long> deleteBuilder = carouselMediaDao.deleteBuilder();
                deleteBuilder.delete();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates the new items and updates those already stored.
     */
    public void saveCarouselMedias(List<CarouselMedia> carouselMediaList) {
        if (carouselMediaList != null && databaseHelper != null) {
            try {
                Dao<CarouselMedia, Long> carouselMediaDao = databaseHelper.getCarouselMediaDao();
                for (CarouselMedia carouselMedia : carouselMediaList) {
                    if (carouselMedia != null) {
                        carouselMediaDao.createOrUpdate(carouselMedia);
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
