/*
 * Stores Subscription rows through ORMLite behind a lazily created shared instance, treating the
 * SKU as the key that decides between insert and update. init must be called first, since every
 * method uses the DatabaseHelper without a null check. Lookups by SKU or by order number sort on
 * the order column ascending and return the first match or null. SQL errors are printed and give
 * null or an empty list.
 */
package com.alrefen.imcreader.data;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class OrmLiteSubscriptionDAO implements SubscriptionDao {
    private DatabaseHelper databaseHelper;
	private static OrmLiteSubscriptionDAO instance;

	private OrmLiteSubscriptionDAO(){}
	
	public static synchronized OrmLiteSubscriptionDAO getInstance(){
        if (instance==null) {
        	instance = new OrmLiteSubscriptionDAO();
		}
        return instance;
	}
	
	public void init(DatabaseHelper databaseHelper){
		this.databaseHelper = databaseHelper;
	}
	
	@Override
	public void saveSubscriptionToDB(Subscription subscription){
		try {
			Dao<Subscription, Long> subscriptionDao = databaseHelper.getSubscriptionDao();
			// Subscriptions with an empty SKU are skipped, since the SKU is what the existence
			// check looks up.
			if(subscription != null && !subscription.getSubscriptionSku().isEmpty()){
				Subscription savedSubscription = getSubscriptionWithSKU(subscription.getSubscriptionSku());
				// Create when the SKU is new, update otherwise.
				if(savedSubscription == null){
					subscriptionDao.create(subscription);
				} else {
					subscriptionDao.update(subscription);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public Subscription getSubscriptionWithSKU(String SKU) {

		List<Subscription> subscriptions = new ArrayList<Subscription>();
		try {
			Dao<Subscription, Long> subscriptionDao = databaseHelper.getSubscriptionDao();
			// If several rows share a SKU, the one with the lowest order value wins.
			subscriptions =  subscriptionDao.queryBuilder().orderBy("order", true).where().eq("sku", SKU).query();
		}
		
		catch (SQLException e) {
			e.printStackTrace();
		}
		return (subscriptions.size() > 0)? subscriptions.get(0) : null;
	}

	@Override
	public Subscription getSubscriptionWithOrderNumber(int order) {
		List<Subscription> subscriptions = new ArrayList<Subscription>();
		try {
			Dao<Subscription, Long> subscriptionDao = databaseHelper.getSubscriptionDao();
			// With duplicate order numbers, the first row returned is used.
			subscriptions =  subscriptionDao.queryBuilder().orderBy("order", true).where().eq("order", order).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return (subscriptions.size() > 0) ? subscriptions.get(0) : null;
	}
	
	@Override
	public List<Subscription> getAllSubscriptions(){
		List<Subscription> subscriptions = new ArrayList<Subscription>();
		try {
	
			Dao<Subscription, Long> subscriptionDao = databaseHelper.getSubscriptionDao();
			subscriptions =  subscriptionDao.queryForAll();
		}
		
		catch (SQLException e) {
			e.printStackTrace();
		}
		return subscriptions;
	}

	public void deleteAllSubscriptions() {
		try {
			Dao<Subscription, Long> subscriptionDao = databaseHelper.getSubscriptionDao();

			DeleteBuilder<Subscription, Long> deleteBuilder=  subscriptionDao.deleteBuilder();
			// A DeleteBuilder with no where clause removes every row in the table.
			deleteBuilder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}	
	}
}
