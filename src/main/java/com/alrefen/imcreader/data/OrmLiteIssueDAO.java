/*
 * Keeps Issue rows in the ORMLite database and a cached, sorted list of them behind one shared
 * instance. getInstance returns that instance, and init must supply the DatabaseHelper before
 * queries return data; until then most reads return null, an empty list or zero. Writes go
 * straight to the database and set the volatile hasChanged flag, which makes the next getAllIssues
 * reload the cached list. getIssue and findIssueByDownloadId look in that list before querying.
 * Lookups by latest issue, product code and subscription dates query the database on every call.
 */
package com.alrefen.imcreader.data;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

public class OrmLiteIssueDAO implements IssueDao{
    private DatabaseHelper databaseHelper;
	private static OrmLiteIssueDAO instance;
    /**
     * One permit: saveIssuesToDB, getAllIssues and clearIssues each take it, so a batch save, a
     * reload and a clear never overlap one another.
     */
    private Semaphore semaphore = new Semaphore(1);
    /**
     * Starts true so the first getAllIssues reads the database; every write method sets it, and
     * only getAllIssues clears it.
     */
    private volatile boolean hasChanged = true;
    /**
     * The filter of the cached list, so a call with the other filter reloads it.
     */
    private boolean boughtIssuesOnlyCached = false;
    /**
     * Last list loaded by getAllIssues, in descending sort order; getIssue and
     * findIssueByDownloadId search it before going to the database.
     */
    private List<Issue> issues = new ArrayList<Issue>();

	private OrmLiteIssueDAO(){}
	
	/**
	 * Lazily creates the shared instance; synchronized so two threads calling at once still get
	 * the same object.
	 */
	public static synchronized OrmLiteIssueDAO getInstance(){
        if (instance==null) {
        	instance = new OrmLiteIssueDAO();
		}
        return instance;
	}

	/**
	 * Must run before any query; until then databaseHelper is null and reads return null, an empty
	 * list or zero.
	 */
	public void init(DatabaseHelper databaseHelper){
		this.databaseHelper = databaseHelper;
	}

    @Override
    public void saveIssueToDB(Issue issue){
    	try {
    		if(databaseHelper != null){
    			Dao<Issue, Long> issueDao = databaseHelper.getIssueDao();
    			// Issues with an ID of zero or less are skipped; otherwise getIssue decides
    			// between insert and update, so saving the same ID twice updates the row.
    			if(issue != null && (issue.getIssueId() > 0)){
    				Issue savedIssue = getIssue(issue.getIssueId());
    				if(savedIssue == null){
    					issueDao.create(issue);
    				} else {
    					issueDao.update(issue);
    				}
    				
    			}
    		}
		} catch (SQLException e) {
			e.printStackTrace();
		}
    	// Set even when nothing was written or the write failed, so the next getAllIssues always
    	// reloads.
    	hasChanged = true;
    }
    
    public void saveIssuesToDB(List<Issue> issues){
    	try{
	        // Held for the whole batch so getAllIssues cannot reload the list while only part of
	        // it is saved.
	        semaphore.acquire();
	    	try {
	    	if (issues != null && issues.size() >0) {
		    	for(Issue issue : issues){
		    		saveIssueToDB(issue);
		    	}
	    	}
	    	} finally {
	        semaphore.release();
	    	}
    	} catch(Exception e){
    		e.printStackTrace();
    	}
    	hasChanged= true;
    }
    
    @Override
    public Issue getIssue(Long id){
        // The cache holds whatever getAllIssues last loaded, which may be filtered or stale
        // (hasChanged), so a miss or a stale cache falls through to the database.
        Issue returnIssue = hasChanged ? null : getIssueFromIssuesArrayGivenId(id);
        
        if(returnIssue == null){
			try {
				if(databaseHelper != null){
					Dao<Issue, Long> issueDao = databaseHelper.getIssueDao();	
					returnIssue =  issueDao.queryForId(id);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e){
				e.printStackTrace();
			}	
        }
        
        return returnIssue;
	}
	
	private Issue getIssueFromIssuesArrayGivenId(Long id){
		Issue returnIssue = null;
		if(issues != null && !issues.isEmpty()){
			for(int i = 0, length = issues.size(); i < length; i++){
				// Linear scan by ID; the first match wins.
				if(issues.get(i).getIssueId().equals(id)){
					returnIssue = issues.get(i);
					break;
				}
			}
		}
		return returnIssue;
	}
	
    @Override
    public Issue getLatestIssue(){
    	List <Issue> issueList = new ArrayList<Issue>();
        try {
            if(databaseHelper != null){
            	QueryBuilder<Issue, Long> qb = databaseHelper.getIssueDao().queryBuilder();
            	// Only non-free issues count, and sorting by onsaledate descending puts the newest
            	// first, e.g. dates 10, 30, 20 give the issue dated 30.
            	qb.where().eq("free", false);
            	qb.orderBy("onsaledate", false).query();
                issueList =  qb.query();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
		
        return (issueList.size() > 0) ? issueList.get(0) : null;
	}

    @Override
    public List<Issue> getAllIssues(boolean boughtIssuesOnly) {
    	try{
            semaphore.acquire();

            // Reloads when the list is empty, stale, or was loaded with the other filter, e.g. a
            // cached all-issues list followed by a call with true triggers a fresh query.
            if (issues == null || issues.isEmpty() || hasChanged || boughtIssuesOnly != boughtIssuesOnlyCached) {
                boughtIssuesOnlyCached = boughtIssuesOnly;
                try {
                    if(databaseHelper != null){
                        Dao<Issue, Long> issueDao =  databaseHelper.getIssueDao();
                        if(issueDao != null){
                            if(!boughtIssuesOnly) {
                                // Without the filter every issue not marked hidden is loaded; with
                                // it, any issue that is bought or downloaded, hidden or not.
                                issues =  issueDao.queryBuilder().where().eq("hidden", false).query();
                            } else {
                                issues=  issueDao.queryBuilder().where().eq("issuebought", true).or().eq("issuedownloaded", true).query();
                            }
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                } catch (NullPointerException e){
                    e.printStackTrace();
                }

                // Sorting by Issue's own ordering and then reversing gives the descending order
                // callers see; if the query failed, the previous list is sorted again.
                Collections.sort(issues);
                Collections.reverse(issues);
            }
            // Cleared while the permit is held, so a save after the release marks the list stale
            // again.
            hasChanged = false;
            semaphore.release();
    	} catch(Exception e){
    		e.printStackTrace();
    	}

        // Callers get the cached list itself, not a copy.
		return issues;	
	}
	
	public boolean areThereIssues(){
		return (getIssueCount() > 0);
	}
	
	public int getIssueCount(){
		int numberOfIssues = 0;
		
		if(databaseHelper != null){
			try {
				// countOf returns a long that is narrowed to int, and it counts every row, hidden
				// and free ones included.
				numberOfIssues = (int) databaseHelper.getIssueDao().countOf();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return numberOfIssues;
	}

	public Issue findIssueByDownloadId(long downloadId) {
		Issue returnValue = null;
		// The cached list is checked first; Long.valueOf lets equals compare against the boxed
		// download ID, and an issue whose download ID is null simply does not match.
		for(int i = 0, length = issues.size(); i < length; i++){
			if(Long.valueOf(downloadId).equals(issues.get(i).getDownloadId())){
				returnValue = issues.get(i);
				break;
			}
		}
		
        if(returnValue == null){
			try {
				if(databaseHelper != null){
			        // This local list hides the field, so the query result does not replace the
			        // cache.
			        List<Issue> issues =  databaseHelper.getIssueDao().queryForEq("issuedownloadid", downloadId);

			        // There should only be one issue with that ID
			        if(issues != null && issues.size() > 0){
			        	returnValue = issues.get(0);
			        }
				}
			} catch (SQLException s) {
				s.printStackTrace();
			}
        }

		return returnValue;
	}
	
	public Issue getIssueWithProductCode(String billingID){
    	List <Issue> issueList = new ArrayList<Issue>();
		try {
			if(databaseHelper != null){
				Dao<Issue, Long> issueDao = databaseHelper.getIssueDao();
				issueList =  issueDao.queryBuilder().where().eq("billingid", billingID).query();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

        // When several issues share the billing ID, the first row the query returns is used.
        return (issueList.size() > 0) ? issueList.get(0) : null;
	}
	
	public List<Issue> getIssuesBetweenSubscriptionDates(Long receiptStartDate, Long receiptEndDate){
		List <Issue> issueList = new ArrayList<Issue>();
		try {
			if(databaseHelper != null){
				// between includes both ends, so start 100 and end 200 match dates 100 and 200;
				// with no end date, only dates strictly after the start match.
				if(receiptEndDate != null){
					issueList =  databaseHelper.getIssueDao().queryBuilder().where().between("onsaledate", receiptStartDate,receiptEndDate).query();
				} else {
					issueList =  databaseHelper.getIssueDao().queryBuilder().where().gt("onsaledate", receiptStartDate).query();
				}
				
				//Add the first issue before this subs start date to the list of subscribed
				Issue issue = getFirstIssueBeforeSubscriptionStartDate(receiptStartDate);
				// The appended issue sits at the end of the list, not in date order.
				if(issue != null){
					issueList.add(issue);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return issueList;
	}
	
	public Issue getFirstIssueBeforeSubscriptionStartDate(Long receiptStartDate){
		List <Issue> issueList = new ArrayList<Issue>();
		try {
			if(databaseHelper != null){
				// Descending by onsaledate with dates strictly before the start, so the first row
				// is the most recent earlier issue, e.g. start 100 with dates 40, 90, 100 gives
				// 90.
				issueList =  databaseHelper.getIssueDao().queryBuilder().orderBy("onsaledate", false).where().lt("onsaledate", receiptStartDate).query();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return (issueList.size() > 0) ? issueList.get(0) : null;
	}
	
    public void deleteAllIssues() {
    	try {
    		if(databaseHelper != null){
    			// Empties the table and then the cached list; hasChanged below makes the next
    			// getAllIssues query again.
    			TableUtils.clearTable(databaseHelper.getConnectionSource(), Issue.class);
    		}

            clearIssues();
		} catch (SQLException e) {
			e.printStackTrace();
		}
    	hasChanged = true;
	}

    public void addIssuePageInedex(){
    	try{
	        Dao<Issue, Long> dao = databaseHelper.getIssueDao();
	        // Any SQLException from the statement is swallowed, and the cache is still marked
	        // stale afterwards.
	        dao.executeRaw("ALTER TABLE `issue` ADD COLUMN LastPageIndex INTEGER;");
    	} catch(SQLException e){
    		//Do nothing
    	}
    	hasChanged = true;
    }
    
    public void clearIssues(){
    	try{
	        databaseHelper.getIssueDao();
	        semaphore.acquire();
	        // Empties the list object in place, so a list a caller got from getAllIssues earlier
	        // is emptied too.
	        issues.clear();
	        semaphore.release();
    	} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
