/*
 * Wraps an in-app billing helper that connects to the store, looks up prices and owned items for
 * paid issues and subscriptions, launches purchase flows, and passes results on to the shared IFS
 * receipt service and to a PurchaseFinishedListener. setupInAppBilling must run first: it stores
 * the activity and listener that every later callback uses, and its setup callback sets
 * storeSetup, which guards the query and buy methods. getProductDetails and restorePurchases both
 * hand their inventory to mGotInventoryListener. That listener updates the local issue and
 * subscription tables on a worker thread, posts a price refresh, and, when purchases turn up,
 * starts UserRequestTask, which chains into InventoryRestoreTask. Finished purchase flows go
 * through mPurchaseFinishedListener to RegisterPurchaseTask, and the end date it returns becomes a
 * stored receipt.
 */
package com.alrefen.imcreader.purchasing;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.alrefen.imcreader.R;
import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.data.OrmLitePurchasedReceiptDAO;
import com.alrefen.imcreader.data.OrmLiteSubscriptionDAO;
import com.alrefen.imcreader.data.PurchasedReceipt;
import com.alrefen.imcreader.data.Subscription;
import com.alrefen.imcreader.purchasing.util.IabHelper;
import com.alrefen.imcreader.purchasing.util.IabResult;
import com.alrefen.imcreader.purchasing.util.Inventory;
import com.alrefen.imcreader.purchasing.util.Purchase;
import com.alrefen.imcreader.purchasing.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("rawtypes")
public class StoreUtilities {
	
	 /**
	  * Request code given to both purchase flows; the activity's result for it is passed back
	  * through handleActivityResult.
	  */
	 private final int RC_REQUEST = 10001;

	 /**
	  * Null until setupInAppBilling runs. The query and buy methods check it before use;
	  * handleActivityResult does not, so it may only be called after setup.
	  */
	 private IabHelper mHelper;
	 /**
	  * Receives every success, failure and price-update callback; it is used without null checks,
	  * so setup must set it before any store call.
	  */
	 private PurchaseFinishedListener pfListener;
	 /**
	  * Used by the background tasks for resource lookups and as the context for IFS requests.
	  */
	 private Activity activity;
	 /**
	  * False until the setup callback reports success. While it is false, every query and purchase
	  * method returns without doing anything or calling the listener.
	  */
	 private boolean storeSetup = false;
	 
	 //This is an encoded key from the google play store
	 private static final String base64EncodedPublicKey= "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKC" +
  			"AQEApWF7poE53DvJgcqyYwc68RY0ED/QZM9YBCRexaTQcLMsCdlrU0Czv59BJmQiDs1ikJNc4WMBRmV39rH" +
  			"uMs39BT+BKiOI64XjbtqVGPnwSfTGdoDFPOke4cqCZeuF4P39zm9zYjb2BvvHs7xDmpgagmnf/GlY/EFx0F" +
  			"nFCovcUT7QBdhEi7yuCoUYEBDkuLou8Yyl0CDp3V86AVuJpjkzK6LWlEIAI13P86HtKgWfc3vGKe9UNLT2Mz" +
  			"/i0KPrOGGnic2TBsAgpXvPHL/W+/PX+MWjEcvH/jOB7Ij+X/IimMckuRd3aQPppmzC+r3C8k5NJwLja0SRt" +
  			"ico9foxokzYywIDAQAB";
	 
	 
	/**
	 * Sets up the GooglePlay Client instance
	 */
	public void setupInAppBilling(Activity activity, PurchaseFinishedListener purchaseFinishedListener)
	{
	   Log.v("IMCReader", "<><> StoreUtilities.setupInAppBilling(Activity activity, PurchaseFinishedListener purchaseFinishedListener)");
	   this.activity = activity;
	   this.pfListener = purchaseFinishedListener;
	   // Each call builds a fresh helper; storeSetup keeps its previous value until this helper's
	   // setup callback arrives.
	   mHelper = new IabHelper(activity, base64EncodedPublicKey);
	   
	   
	 //Start Google Play connection
	 mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	    public void onIabSetupFinished(final IabResult result) {
	    	 
	        // A failed setup stores false, which also disables the store after an earlier
	        // successful setup.
	        storeSetup = result.isSuccess();
	     }
	 }); 
	 //End of Googleplay
	}
	
	/**
	 * Only logs; restorePurchases calls it before checking the store state.
	 */
	public void initiateGetUserIDRequest()
	{
	   Log.v("IMCReader", "<><> StoreUtilities.initiateGetUserIDRequest()");
	}
 
	 
    /**
     * Builds the list of SKUs to price and asks the store for their details; the answer is handled
     * in mGotInventoryListener.
     */
    public void getProductDetails()
    {
    	   //Queries the store for prices of all paid issues and subscriptions
    	   Log.v("IMCReader", "<><> StoreUtilities.getProductDetails()");
    	   // Before setup completes, prices stay at whatever the database already holds and
    	   // updateIssuePrices is never called.
    	   if (mHelper==null || !storeSetup) {
    		   Log.d("DDD---------DDD", "getProductDetails - mHelper == null");
    		   return;
    	   }
    	   
    	
    	   
    	   ArrayList<String> skuList = new ArrayList<String>();
    	   List<Issue> allIssuesList = OrmLiteIssueDAO.getInstance().getAllIssues(false);
    	   List<Subscription> allSubscriptions;
    	   
    	   for (Issue issue : allIssuesList)
    	   {
    		  // Leaves out free issues and any billing id that is null, empty or the text "null";
    		  // an issue with billing id "" is therefore never priced.
    		  if (!issue.isFreeIssue() && issue.getBillingId() != null &&
    				  !issue.getBillingId().isEmpty() &&
    				  !issue.getBillingId().equals("null"))
    		  {
    		     skuList.add(issue.getBillingId()); 
    		  }
    	   }
    	   
    	   allSubscriptions = OrmLiteSubscriptionDAO.getInstance().getAllSubscriptions();
    	   
    	   for (Subscription subscription : allSubscriptions)
    	   {
    		  // Subscriptions use the same three-way filter on their SKU.
    		  if (subscription.getSubscriptionSku() != null &&
	    		  !subscription.getSubscriptionSku().isEmpty() && 
	    		  !subscription.getSubscriptionSku().equals("null"))
	    		  {
	    		     skuList.add(subscription.getSubscriptionSku()); 
	    		  } 
    	   }
    	   
    	   // With nothing to price, no query is made, so the inventory listener and its UI refresh
    	   // do not run.
    	   if (skuList.size() > 0)
    	   {
    		   Log.d("DDD---------DDD", "getProductDetails - queryInventoryAsync");
    		   mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
       	   }
    	   
    	   skuList.clear();
    	   allSubscriptions.clear();
    	   
    }
	
    
    /**
     * Unlike getProductDetails it passes no SKU list; the same inventory listener then marks owned
     * items and forwards purchases to IFS.
     */
    public void restorePurchases() {
    	//Queries the store inventory to restore the user's purchases
    	Log.d("STORE---", "restorePurchases");
    	Log.v("IMCReader", "<><> StoreUtilities.restorePurchases()");
    	
    	initiateGetUserIDRequest();
    	
    	// Before setup, the call returns and pfListener receives neither a restore success nor a
    	// restore failure.
    	if (mHelper==null || !storeSetup) {
    		return;
    	} else {
    		Log.d("STORE---", "restorePurchases - queryInventoryAsync");
    		mHelper.queryInventoryAsync(mGotInventoryListener);
    	}
    	 
    }
    
    //Starts an Async Task to restore purchases from IFS.
    private void restorePurchasesWithIFS()
    {
    	// The IFS inventory is only queried when a store user already exists; otherwise no restore
    	// response reaches pfListener.
    	Log.v("IMCReader", "<><> StoreUtilities.restorePurchasesWithIFS()");
    	//Check if a store user ID exists
	    if (IFSSharedStoreUtilities.storeUserExists())
	    {
	    	//If user ID exists, Request IFS Inventory
	    	new InventoryRestoreTask().execute();
	    }
    
    }
    
    /**
     * Used by the inventory listener to register a single subscription purchase; the
     * RegisterPurchaseTask is created and executed on a newly started thread.
     */
    public void sendIFS(final Purchase subPurchase, final SharedPurchase sharedPurchase) {
    	
    	 new Thread(new Runnable() {
    	     public void run() {
    	    	 Log.v("IMCReader", "<><> StoreUtilities.sendIFS.run()");
    	    	 new RegisterPurchaseTask(subPurchase).execute(sharedPurchase);  
    	     }
    	   }).start(); 
    }
    
    public void buyIssue(Activity activity, Issue issue)
    {
    	Log.v("IMCReader", "<><> StoreUtilities.buyIssue(Activity activity, Issue issue)");
    	   // Returns silently before setup, as do the empty-issue checks below; pfListener is not
    	   // told.
    	   if (mHelper==null || !storeSetup) return;
    	   
    	   if (issue == null || issue.getBillingId().isEmpty())
    	   {
    		   return;
    	   }
    	  
    	   // Uses the overload without an item type and an empty developer payload; the outcome
    	   // arrives in mPurchaseFinishedListener.
    	   mHelper.launchPurchaseFlow(activity, issue.getBillingId(),  
    	                    RC_REQUEST, mPurchaseFinishedListener, ""); 
    }
 
     public void buySubscription(Activity activity, String subscriptionSku)
     {
    	Log.v("IMCReader", "<><> StoreUtilities.buySubscription(Activity activity, String subscriptionSku)");
    	
    	if (mHelper==null || !storeSetup) return;
     	 
     	// A null or empty SKU returns with no listener callback.
     	if (subscriptionSku == null || subscriptionSku.isEmpty()) {
     		return;
     	} else {
     		// On devices where the helper reports no subscription support, the flow is not started
     		// and no failure is reported.
     		if (!mHelper.subscriptionsSupported()) return;
     		// Launched with item type "subs", so mPurchaseFinishedListener later takes its
     		// subscription branch.
     		mHelper.launchPurchaseFlow(activity, subscriptionSku,  
                            "subs", RC_REQUEST, mPurchaseFinishedListener, ""); 
     	};
     	
     }
     
     public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {

    	Log.v("IMCReader", "<><> StoreUtilities.handleActivityResult(int requestCode, int resultCode, Intent data)");
     	// Returns whatever the helper answers for this result; mHelper is not null-checked here.
     	return mHelper.handleActivityResult(requestCode, resultCode, data);
     	 
     }
     
     //--- PRIVATE METHODS
    private void addReceiptToDB(Purchase subPurchase, Long iFSReceiptEndDate) {
    	Log.v("IMCReader", "<><> StoreUtilities.addReceiptToDB(Purchase subPurchase, Long endDate)");
    	// A null purchase leaves both tables unchanged.
    	if (subPurchase != null) {
    		  
			  PurchasedReceipt subReceipt = new PurchasedReceipt();
			  subReceipt.setReceiptSKU(subPurchase.getSku());
			  // The start date comes from the store purchase time, while the end date comes from
			  // IFS.
			  subReceipt.setReceiptStartDate(subPurchase.getPurchaseTime());
			  subReceipt.setReceiptEndDate(iFSReceiptEndDate);
			  subReceipt.setReceiptType("subscription");
			  subReceipt.setReceiptUser("Android");
			  subReceipt.setReceiptToken(subPurchase.getToken());
			  OrmLitePurchasedReceiptDAO.getInstance().saveReceipt(subReceipt);
			  
			  // Every issue the DAO finds between the purchase time and the IFS end date is marked
			  // bought and saved; for example, a purchase with an end date one year later unlocks
			  // the issues in that year.
			  List<Issue> allIssues = OrmLiteIssueDAO.getInstance().getIssuesBetweenSubscriptionDates(subPurchase.getPurchaseTime(),iFSReceiptEndDate);
			  
			  for (Issue issue : allIssues) {
	        		  issue.setIssueBought(true);
	        		  OrmLiteIssueDAO.getInstance().saveIssueToDB(issue);
	          }
			  
    	  }
    	
    }
    
//--- INNER CLASS : Purchase Register
    
    private class RegisterPurchaseTask extends AsyncTask<SharedPurchase, Void, Long>
    {
        /**
         * Kept so that onPostExecute can store the receipt and report the SKU after IFS answers.
         */
        Purchase originalPurchase;
        
        public RegisterPurchaseTask(Purchase originalPurchase)
        {
        	this.originalPurchase = originalPurchase;
        }

        @Override
        protected Long doInBackground(SharedPurchase... args)
        {
        	Log.v("IMCReader", "<><> StoreUtilities.RegisterPurchaseTask.doInBackground(SharedPurchase... purchases)");
            // Only the first SharedPurchase is registered; the call runs off the main thread and
            // returns the receipt end date.
            return IFSSharedStoreUtilities.registerPurchaseWithIFS(activity, args[0]);
        }

        @Override
        protected void onPostExecute(Long iFSReceiptEndDate)
        {
        	Log.v("IMCReader", "<><> StoreUtilities.RegisterPurchaseTask.onPostExecute(Long endDate)");
        	// A null end date means nothing is stored and pfListener gets no callback at all,
        	// neither success nor failure.
        	if (iFSReceiptEndDate != null)
        	{
        		//Add receipt to DB
        		addReceiptToDB(originalPurchase, iFSReceiptEndDate);
        		/* Operation returns if purchase is successful and 
        		   transmits result back to caller */
        		pfListener.purchaseSuccessResponse("SUBSCRIPTION", originalPurchase.getSku());
        	}
           
        }
    };
    
 //--- INNER CLASS : User Requests through AsyncTask
    
    private class UserRequestTask extends AsyncTask<ArrayList<SharedPurchase>, Void, Boolean> {
    	   
    	   @Override
    	   protected Boolean doInBackground(ArrayList<SharedPurchase>... args) {
    		  Log.v("IMCReader", "<><> StoreUtilities.UserRequestTask.doInBackground(ArrayList<SharedPurchase>... purchases)  ");
    	      // With no argument list the request is skipped, but true is still returned, so
    	      // restorePurchasesWithIFS runs in every case.
    	      if (args.length > 0) {
    	           //Requests a user identifier from IFS with the purchases
    	           IFSSharedStoreUtilities.requestUserIdentifierWithPurchases(activity, args[0]);
    	      }
    	     
    	     return true;
    	   }

    	   @Override
    	   protected void onPostExecute(Boolean status)
    	   {
    		   Log.v("IMCReader", "<><> StoreUtilities.UserRequestTask.onPostExecute(Boolean success)");
    	      if (status)
    	      {
    	    	//Queries Shared PURCHASES IFS
    	         restorePurchasesWithIFS();
    	   
    	      }
    	   }
     };
     
   //--- INNER CLASS : Initiating Restoring Purchases through AsyncTask
     
     private class InventoryRestoreTask extends AsyncTask<Void, Void, Boolean>
     {
          @Override
          protected Boolean doInBackground(Void... params)
          {
        	  Log.v("IMCReader", "<><> StoreUtilities.InventoryRestoreTask.doInBackground(Void... voids)");
             // The Boolean from IFS decides which restore callback onPostExecute sends on the main
             // thread.
             return IFSSharedStoreUtilities.queryInventoryWithIFS(activity);
          }

          @Override
          protected void onPostExecute(Boolean restoreSuccessful)
          {
        	  Log.v("IMCReader", "<><> StoreUtilities.InventoryRestoreTask.onPostExecute.(Boolean restoreSuccessful) ");
              if(restoreSuccessful) 	  //Generates success Response of RestorePurchases
              {  
	              pfListener.restorePurchasesSuccessResponse();
              } 
              else
              {   
        	      pfListener.restorePurchasesFailedResponse(); //Generates a fail response (restore failed) in response to restorePurchases
              }
          }
     };
	 
     /** Updates prices and purchase states from the queried inventory. */
     IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
                 // The Handler is created on the thread that delivers this callback, so the posted
                 // price refresh runs on that thread while the database work runs on the new
                 // thread.
                 public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
                	   
                	  // Final copies so that the Runnable can read the callback arguments.
                	  final IabResult iabResult = result;
                	  final Inventory iabInventory= inventory;
                	  final android.os.Handler handler = new android.os.Handler();
                	  new Thread(new Runnable() {
                	     public void run() {
                	       // one inventory at a time, so a later one starts from what the earlier saved
                	       synchronized (StoreUtilities.class) {
                	    	 Log.v("IMCReader", "<><> StoreUtilities.IabHelper.QueryInventoryFinishedListener(IabResult result, Inventory inventory)");
                	    	 // The store state is checked again inside the worker, after the lock
                	    	 // is taken.
                	    	 if (mHelper==null || !storeSetup)
                		    { 
                	    	   Log.d("IABHELPER", "mGotInventoryListener - Aborted mHelper == null ");
                	    	   return;
                	    	} 
                	    	// A failed query changes no rows and skips the price refresh.
                	    	if (iabResult.isFailure())
                	    	{
                	    		Log.d("IABHELPER", "mGotInventoryListener - Aborted result failure ");
                	    		return; 
                	    	}
                	    	else
                	    	{
                	    		if (iabInventory != null)
                	    		{
                	    			
                	    			Log.d("IABHELPER", "mGotInventoryListener - run ");
                					//Purchase Objects in our arraylist that will be used to populate
                		            //the Shared IFS payment request
                		            ArrayList<SharedPurchase> purchaseObjectsToSend = new ArrayList<SharedPurchase>();
                		            boolean purchasesCheckedOut = false;
                		            // When a store user already exists, owned items are still
                		            // marked bought, but no SharedPurchase objects are collected
                		            // for IFS.
                		            boolean userExists = IFSSharedStoreUtilities.storeUserExists();
                		            
                		            // Each issue is saved after matching, whether or not the
                		            // inventory holds details or a purchase for it.
                		            List<Issue> allIssuesList = OrmLiteIssueDAO.getInstance().getAllIssues(false);
                		     /* Matches every issue in the database with the inventory, setting its price
                		        and marking it as bought when a purchase for it exists. */
                		            
                		            for (Issue issue : allIssuesList)
                		            { 
                		            	
                		            	//Set Price
                		            	SkuDetails skuDt = iabInventory.getSkuDetails(issue.getBillingId());
                		            	
                		            	// Issues with no details in the inventory keep their
                		            	// stored price.
                		            	if (skuDt != null)
                		            	{
                		                   issue.setIssuePrice(skuDt.getPrice());
                		            	}
                		            	
                		                Purchase purchase = iabInventory.getPurchase(issue.getBillingId());
                		               if (purchase != null)
                		               {
                		            	   //Marks that purchases were found in the inventory and should be sent to IFS.
                		            	   purchasesCheckedOut = true;
                		            	   if (userExists==false)
                		                   {
                		                	    SharedPurchase pyObject = new SharedPurchase();
                		                	    pyObject.setSku(purchase.getSku());
                		                	    // The magazine id comes from an app integer resource
                		                	    // and is the same for every purchase.
                		                	    pyObject.setMagId(activity.getResources().getInteger(R.integer.app_node_id));
                		                	    pyObject.setType(purchase.getItemType());
                		                	    pyObject.setToken(purchase.getToken());
                		                	    pyObject.setPurchaseDate(purchase.getPurchaseTime());
                		                	    purchaseObjectsToSend.add(pyObject);
                		                   }
                		                	
                		            	   // Owned issues are only ever set to bought here; an
                		            	   // issue without a purchase keeps its stored bought
                		            	   // flag.
                		            	   issue.setIssueBought(true);
                		                }
                		               
                		               OrmLiteIssueDAO.getInstance().saveIssueToDB(issue);
                		             
                		      }
                		      /* Same for all subscriptions in the database. */
                		            
                		            List<Subscription> allSubscriptions = OrmLiteSubscriptionDAO.getInstance().getAllSubscriptions();
                		            
                		            Log.v("IMCReader", "[][] subsize = " + allSubscriptions.size());
                		            
                		            for (Subscription sub : allSubscriptions)
                		            {
                		            	//Set Price
                		            	SkuDetails skuDt = iabInventory.getSkuDetails(sub.getSubscriptionSku());
	                		            if (skuDt != null)
	                	    			{
	                		            	sub.setSubscriptionPrice(skuDt.getPrice());
	                	    			}
	                		               
	                		            Purchase subPurchase = iabInventory.getPurchase(sub.getSubscriptionSku());
	                		            
                		               if (subPurchase != null)
                		               {
                		            	  Log.v("IMCReader", "[][] subPurchase not null"); 
                		            	  // Set to true just above, so the check further down
                		            	  // always passes and each subscription purchase is sent
                		            	  // by sendIFS as soon as it is found.
                		            	  purchasesCheckedOut = true;
                		            	  
                		            	  if (userExists==false)
                		                  { 
                		            		  Log.v("IMCReader", "[][] userIdExists not exist"); 
                			            	   
                		            		  // The same object also goes into
                		            		  // purchaseObjectsToSend, so it is part of the later
                		            		  // batch request as well.
                		            		  SharedPurchase pyObject = new SharedPurchase();
                		                	  pyObject.setSku(subPurchase.getSku());
                		                	  pyObject.setMagId(activity.getResources().getInteger(R.integer.app_node_id));
                		                	  pyObject.setType(subPurchase.getItemType());
                		                	  pyObject.setToken(subPurchase.getToken());
                		                	  pyObject.setPurchaseDate(subPurchase.getPurchaseTime());
                		                	  purchaseObjectsToSend.add(pyObject);
                	                	  
                		                	  if (purchasesCheckedOut)
                	                    	  {
                		                		  sendIFS(subPurchase,pyObject);
                	                    	  }
	                		             }
                		            	
                		             } 
                		            	
                		            	//Save subscription SKU anyway.
                		            	OrmLiteSubscriptionDAO.getInstance().saveSubscriptionToDB(sub);
                		            	
                		            }
                		            
                		            allSubscriptions.clear();
                		            
                		            // The price refresh is posted whether or not any purchases
                		            // were found.
                		            handler.post(new Runnable() {
                    	     		     public void run() {
                    	     		         //Update issue prices in the UI
                    	     	    	     pfListener.updateIssuePrices();
                    	     		      }
                    	     		 });
                		                    
                               
                                 /* Sends the collected purchases to IFS. */
                		            
                			        if (purchasesCheckedOut == true) {
                			        	// The batch request runs only when a purchase was found.
                			        	// If the user already existed, the list is empty, and
                			        	// UserRequestTask then sends that empty list before the
                			        	// IFS restore.
                			        	UserRequestTask BoughtIssuesAsync = new UserRequestTask();
                			            BoughtIssuesAsync.execute(purchaseObjectsToSend);
                			            
                			        }
                				  
                	    		} 
                	    		else
                                {
                	    			// A null inventory ends the run with no price refresh.
                	    			Log.d("IABHELPER", "mGotInventoryListener - run ");
                                    return;
                                }
                	    	}
                	       }
                	     }
                 }).start();
                	  
                	  
                	  }
     };
     
     /** Handles the result of a purchase flow. */
     IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
         // Runs when a purchase flow started by buyIssue or buySubscription finishes.
         public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {
             
        	 Log.v("IMCReader", "<><> StoreUtilities.IabHelper.OnIabPurchaseFinishedListener(IabResult result, Purchase purchase)");
             
             if (result.isFailure()) {
           	       // The helper's response code goes to pfListener unchanged.
           	       pfListener.purchaseFailedResponse(result.getResponse());
      	       return;
      	     }
      	
           	   // Purchase accepted
           	   else if (result.getResponse() == 0)
           	   {
           		   if (purchase != null)
           		   {
           			   SharedPurchase pyObject = new SharedPurchase();
                	    pyObject.setSku(purchase.getSku());
                	    pyObject.setMagId(activity.getResources().getInteger(R.integer.app_node_id));
                	    pyObject.setType(purchase.getItemType());
                	    pyObject.setToken(purchase.getToken());
                	    pyObject.setPurchaseDate(purchase.getPurchaseTime());
           			
	           		    // In-app items are reported as entitled at once, before IFS registration;
	           		    // subscriptions are reported only after RegisterPurchaseTask gets an end
	           		    // date and stores the receipt.
	           		    if (purchase.getItemType().equals("inapp"))
	             	    {
	           		         pfListener.purchaseSuccessResponse("ENTITLED", purchase.getSku());
	                	     new RegisterPurchaseTask(purchase).execute(pyObject);
	             	    } else if (purchase.getItemType().equals("subs")) {
	             	 	    // Item types other than "inapp" and "subs" are neither registered nor
	             	 	    // reported.
	             	 	    new RegisterPurchaseTask(purchase).execute(pyObject);
	             	    }
           			 
           		   } else
           		   {
           			  //No purchase returned.
           			  pfListener.purchaseFailedResponse(8);
           		   }
           	    }
            
           }   
         
     };
     
}
