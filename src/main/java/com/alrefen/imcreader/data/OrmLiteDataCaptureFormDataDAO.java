/*
 * Reads and writes data-capture form rows through one shared DatabaseHelper, held by a lazily
 * created singleton. init must receive the helper before any other method runs, since each method
 * fetches its DAO from it. Saving looks up an existing row by email address and then chooses
 * between inserting and updating.
 */
package com.alrefen.imcreader.data;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class OrmLiteDataCaptureFormDataDAO implements DataCaptureFormDataDao {
	
	private static OrmLiteDataCaptureFormDataDAO instance = null;
	
	private DatabaseHelper databaseHelper;
	
	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized OrmLiteDataCaptureFormDataDAO getInstance() {

	    if (instance == null) {
	      instance = new OrmLiteDataCaptureFormDataDAO();
	    }

	    return instance;

	  }
	
	public void init(DatabaseHelper db) {
		this.databaseHelper = db;
	}	
	
	/**
	 * Matches on the emailaddress column. Returns null when no row matches or the query fails;
	 * with one or two matches it returns the first.
	 */
	@Override
	public DataCaptureFormData getDataCaptureFormData( String emailAddress ) {
		
		DataCaptureFormData dataCaptureFormData = null;
		
		try {
			// Get our dao
			Dao<DataCaptureFormData, Long> fdDao = databaseHelper.getDataCaptureFormDataDao();

			List<DataCaptureFormData> formDataResult = fdDao.queryForEq("emailaddress", emailAddress);
			
			for ( int i = 0; i < formDataResult.size(); i++ ) {
				if ( i == 1 ) {
					// multiple results
				} else {
					dataCaptureFormData = formDataResult.get(i);
				}
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return dataCaptureFormData;
		
	}
	
	/**
	 * Saves only when first name, last name and email are all non-empty. A null among them throws
	 * NullPointerException from isEmpty, which is caught and printed, so nothing is stored. An
	 * existing row for the same email leads to an update instead of a create.
	 */
	@Override
	public void saveFormDataToDB( DataCaptureFormData formData ) {
		
		try {
			
			if ( formData != null && !formData.getFirstName().isEmpty() && 
					!formData.getLastName().isEmpty() && !formData.getEmailAddress().isEmpty()) {
				
				// Get our dao
				Dao<DataCaptureFormData, Long> fdDao = databaseHelper.getDataCaptureFormDataDao();
				
				DataCaptureFormData savedDataCaptureFormData = getDataCaptureFormData(formData.getEmailAddress());
				
				if ( savedDataCaptureFormData == null ) {
					// data does not exist, so add data
					fdDao.create(formData);
				} else {
					// data exists, so update
					fdDao.update(formData);
				}
				
				
			}
			
		} catch( NullPointerException npe ) {
			npe.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Returns every stored row, or an empty list if the query fails.
	 */
	@Override
	public List<DataCaptureFormData> getFormData() {
		
		List<DataCaptureFormData> formData = new ArrayList<DataCaptureFormData>();
		
		try {
			// Get our dao
			Dao<DataCaptureFormData, Long> fdDao = databaseHelper.getDataCaptureFormDataDao();
			
			formData = fdDao.queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return formData;
		
	}
}
