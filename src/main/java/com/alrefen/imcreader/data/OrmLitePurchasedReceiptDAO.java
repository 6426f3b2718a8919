/*
 * Reads and writes PurchasedReceipt rows through ORMLite for the whole app via one lazily created
 * instance. init must supply the DatabaseHelper before any call, since these methods use it
 * without a null check. Lookups build queries on sku, type, start_date and end_date, and the ones
 * that sort use end_date descending so the newest receipt comes first. saveReceipt looks the
 * receipt up to choose between insert and update, and duplicateReceipt builds an unsaved partial
 * copy. SQL errors are printed and turn into null, an empty list or false.
 */
package com.alrefen.imcreader.data;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class OrmLitePurchasedReceiptDAO implements PurchasedReceiptDao {
    private DatabaseHelper databaseHelper;
	private static OrmLitePurchasedReceiptDAO instance;

	public static synchronized OrmLitePurchasedReceiptDAO getInstance(){
        if (instance==null) {
        	instance = new OrmLitePurchasedReceiptDAO();
		}
        return instance;
	}
	
	public void init(DatabaseHelper databaseHelper){
		this.databaseHelper = databaseHelper;
	}
	
	//Returns the most recent receipt
	@Override
	public PurchasedReceipt getReceipt(String productCode, Long startDate){
		List <PurchasedReceipt> purchasedReceiptList = new ArrayList<PurchasedReceipt>();
		try {
			//Get all of the purchased receipts with this product code and start date and get the most recent one
			purchasedReceiptList =  databaseHelper.getPurchasedReceiptDao().queryBuilder().orderBy("end_date", false).where().eq("sku", productCode).and().eq("start_date",startDate).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		// With several receipts matching SKU and start date, the one with the latest end_date is
		// returned; no match gives null.
		return (purchasedReceiptList.size() > 0) ? purchasedReceiptList.get(0) : null;
	}
	
	//Returns all of the receipts with this SKU in descending order of end date
	@Override
	public List<PurchasedReceipt> getReceiptsWithSku(String productCode){
		List <PurchasedReceipt> purchasedReceiptList = new ArrayList<PurchasedReceipt>();
		try {
			//Get all of the purchased receipts with this product code
			purchasedReceiptList =  databaseHelper.getPurchasedReceiptDao().queryBuilder().orderBy("end_date", false).where().eq("sku", productCode).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// Ordered newest end date first, e.g. end dates 5, 9, 7 come back as 9, 7, 5; an SQL error
		// gives an empty list.
		return purchasedReceiptList;
	}
	
	@Override
	public List<PurchasedReceipt> getAllReceipts(){
	   List<PurchasedReceipt> returnReceipts = new ArrayList<PurchasedReceipt>();
	   
	   try {
		Dao<PurchasedReceipt, Long> receiptDao = databaseHelper.getPurchasedReceiptDao();
		returnReceipts =  receiptDao.queryForAll();
	   } catch (SQLException e) {
		   e.printStackTrace();
		}

	// Row order is whatever the database returns; an SQL error gives an empty list.
	return returnReceipts;
	}

	@Override
	public List<PurchasedReceipt> getReceiptsByType(String type) {
		List<PurchasedReceipt> purchasedReceiptList = new ArrayList<PurchasedReceipt>();
		try {
		 	//Get all of the purchased receipts with this receipt type
			purchasedReceiptList =  databaseHelper.getPurchasedReceiptDao().queryBuilder().where().eq("type",type ).query();
		} catch (SQLException e) {	
			e.printStackTrace();
		}

		return purchasedReceiptList;	
	}
	
	@Override
	public void saveReceipt(PurchasedReceipt purchasedReceipt){
		// Receipts missing a SKU or an end date are never written.
		if(purchasedReceipt.getReceiptSKU() != null && purchasedReceipt.getReceiptEndDate() != null){
	    	try {
    			Dao<PurchasedReceipt, Long> receiptDao = databaseHelper.getPurchasedReceiptDao();
    			if(purchasedReceipt != null && (purchasedReceipt.getReceiptSKU() != null)){
    				PurchasedReceipt savedPurchasedReceipt = getReceipt(purchasedReceipt.getReceiptSKU(),purchasedReceipt.getReceiptEndDate());
    				if(savedPurchasedReceipt == null){
    					receiptDao.create(purchasedReceipt);
    				} else {
    					receiptDao.update(purchasedReceipt);
    				}
    				
    			}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public PurchasedReceipt duplicateReceipt(PurchasedReceipt originalReceipt) {
		PurchasedReceipt purchasedReceiptCopy = null;
		
		if(originalReceipt != null){
			if(originalReceipt.getReceiptSKU() != null){
				// The copy gets SKU, user, type and price only; its ID, dates and other fields
				// stay at their defaults, and it is not saved. Null is returned when the original
				// or its SKU is null.
				purchasedReceiptCopy = new PurchasedReceipt();
				purchasedReceiptCopy.setReceiptSKU(originalReceipt.getReceiptSKU());
				purchasedReceiptCopy.setReceiptUser(originalReceipt.getReceiptUser());
				purchasedReceiptCopy.setReceiptType(originalReceipt.getReceiptType());
				purchasedReceiptCopy.setReceiptPrice(originalReceipt.getReceiptPrice());
			}
		}
		
		return purchasedReceiptCopy;
	}

	//Return true if user has subscribed
	public boolean isSubscribed(){
		//Get current date
		try {
			Timestamp time = new Timestamp(System.currentTimeMillis());
			// The clock's milliseconds are divided by 1000 before comparison, e.g. 5,000 ms
			// becomes 5.
			List<PurchasedReceipt> purchasedReceiptList = databaseHelper.getPurchasedReceiptDao().queryBuilder().where().eq("type", "subscription").and().ge("start_date", (time.getTime()/1000)).and().le("end_date", (time.getTime()/1000)).or().isNotNull("end_date").query();
			// Any matching row counts as subscribed; on an SQL error the method falls through to
			// false.
			if(purchasedReceiptList.size() > 0){
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return false;
	}
}
