/*
 * Manages a server-issued user identifier and syncs purchase state with a remote service whose
 * base URL comes from the rvs_url string resource. The identifier is cached in preferences under
 * USER_KEY. It is obtained either by registering an anonymous user or by posting store receipts
 * for the server to resolve. Once it exists, queryInventoryWithIFS marks the allowed issues as
 * bought in the local issue table and stores a "subscribed" flag. registerPurchaseWithIFS posts a
 * single receipt. The request methods make blocking HTTP calls, so callers run them off the main
 * thread; writeFile is a separate helper that writes text to external storage.
 */
package com.alrefen.imcreader.purchasing;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.data.OrmLitePreferenceDAO;
import com.alrefen.imcreader.util.JsonHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class IFSSharedStoreUtilities {
    /**
     * Preference key for the cached user identifier; storeUserExists tests whether a value is
     * stored under it.
     */
    public static final String USER_KEY = "com.alrefen.imcreader.user.identifier";
    public static final String PURCHASE_TYPE_INAPP = "inapp";
    public static final String PURCHASE_TYPE_SUBS = "subs";
    /**
     * Request paths, each appended to rvs_url after a slash.
     */
    public static final String API_REQUEST_PURCHASES = "api/ContentAccess/MergedFromAllSellers";
    public static final String API_REQUEST_USER = "api/Authentication/GetUserIdForGoogleOrAmazonReceipts";
    public static final String API_REGISTER_USER = "api/Authentication/RegisterAnonymousUser";
    public static final String API_SEND_RECEIPT = "api/Purchase/StoreGooglePurchase";

    /**
     * Seller codes for the receipts request, chosen from the device_type resource; any value other
     * than "android" maps to the Kindle code.
     */
    public static final int API_SELLER_ANDROID = 2;
    public static final int API_SELLER_KINDLE = 3;

    /**
     * Keys read from the inventory response JSON.
     */
    public static final String FEED_ISSUE_ID_KEY = "AllowedIssuesIds";
    public static final String FEED_LAST_SUB_START = "LastSubscriptionStartDate";
    public static final String FEED_LAST_SUB_END = "LastSubscriptionEndDate";


    // MARK: Public Shared Methods

    public static boolean storeUserExists() {
        // Checks only the local preference and makes no network call.
        Log.v("IMCReader", "[][] storeUserExists");
        return OrmLitePreferenceDAO.getInstance().prefsFieldStringValue(USER_KEY) != null;
    }

    /**
     * Returns the cached identifier when there is one. Otherwise it registers an anonymous user
     * with an empty POST, caches the response body and returns it. A non-200 status or an
     * IOException returns null with nothing cached, so the next call tries again.
     */
    public static String requestUserIdentifier(Context context) {
        Log.v("IMCReader", "[][] requestUserIdentifier");
        if (storeUserExists()) {
            return OrmLitePreferenceDAO.getInstance().prefsFieldStringValue(USER_KEY);
        } else {

            String serviceURL = context.getString(R.string.rvs_url) + "/" + API_REGISTER_USER;
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(serviceURL);
            HttpResponse response;

            try {
                response = client.execute(post);
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                    // The body is a JSON string literal, so removing every double quote turns
                    // "abc" into abc before it is cached.
                    responseString = responseString.replace("\"", "");
                    OrmLitePreferenceDAO.getInstance().insertPrefsFieldStringValue(USER_KEY, responseString);
                    return responseString;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Posts the Seller code and every receipt so the server can map them to a user identifier,
     * which is cached on a 200 response. Nothing is sent when an identifier is already cached.
     * Failures are only logged and nothing is returned, so callers find out the result by calling
     * storeUserExists afterwards.
     */
    public static void requestUserIdentifierWithPurchases(Context context, ArrayList<SharedPurchase> purchases) {
        Log.v("IMCReader", "[][] requestUserIdentifierWithPurchases");
        if (!storeUserExists()) {

            String serviceURL = context.getString(R.string.rvs_url) + "/" + API_REQUEST_USER;

            int deviceType;
            if (context.getResources().getString(R.string.device_type).equals("android")) {
                deviceType = API_SELLER_ANDROID;
            } else {
                deviceType = API_SELLER_KINDLE;
            }

            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(serviceURL);
            HttpResponse response;

            JsonObject postObject = new JsonObject();
            postObject.addProperty("Seller", deviceType);
            postObject.add("ReceiptsData", receiptJsonFromPurchaseObjects(purchases));

            try {
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-Type", "application/json");
                post.setEntity(new StringEntity(postObject.toString()));
                response = client.execute(post);

                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                    responseString = responseString.replace("\"", "");
                    OrmLitePreferenceDAO.getInstance().insertPrefsFieldStringValue(USER_KEY, responseString);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean queryInventoryWithIFS(Context context) {
        Log.v("IMCReader", "[][] queryInventoryWithIFS");
        if (storeUserExists()) {
            // storeUserExists has just returned true, so this takes the cached branch and sends no
            // registration request.
            String userId = requestUserIdentifier(context);

            // Builds <rvs_url>/api/ContentAccess/MergedFromAllSellers/<userId>/<app_node_id>; with
            // node id 7 the URL ends in /<userId>/7.
            String serviceURL = context.getString(R.string.rvs_url) + String.format("/%s/%s/%s", API_REQUEST_PURCHASES, userId, String.valueOf(context.getResources().getInteger(R.integer.app_node_id)));
            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(serviceURL);
            HttpResponse response;

            try {
                response = client.execute(get);
                StatusLine statusLine = response.getStatusLine();
                // Any 200 response returns true, even when the body does not parse to JSON or
                // lists no issues. No cached user, another status or an IOException returns false.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    InputStream instream = entity.getContent();

                    JsonHelper jsonHelper = new JsonHelper();
                    JsonObject json = jsonHelper.createJSONObject(instream);

                    if (json != null) {

                        // Each listed id that matches a local issue is marked bought; when the
                        // array is missing or empty, nothing is touched.
                        final JsonArray issueJArray = JsonHelper.getArrayOrNullFromJSONObject(json, FEED_ISSUE_ID_KEY);

                        if (issueJArray != null && issueJArray.size() > 0) {
                            registerPurchasesWithIssueIdList(issueJArray);
                        }

                        try {
                            String lastSubStartDateString = JsonHelper.getStringOrNullFromJSONObject(json, FEED_LAST_SUB_START);
                            String lastSubEndDateString = JsonHelper.getStringOrNullFromJSONObject(json, FEED_LAST_SUB_END);

                            // When either date is missing, the stored "subscribed" flag keeps its
                            // previous value.
                            if (lastSubStartDateString != null && lastSubEndDateString != null) {
                                // The Z is matched as a literal and the format sets no time zone,
                                // so both timestamps are read in the device's default zone.
                                DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);

                                // A ParseException from either parse skips the flag update, and
                                // the method still returns true.
                                Date lastSubStartDate = format.parse(lastSubStartDateString);
                                Date currentDate = new Date();
                                Date lastSubEndDate = format.parse(lastSubEndDateString);

                                // Both comparisons are strict, so the flag is true only when the
                                // current time lies strictly between the start and end dates.
                                OrmLitePreferenceDAO.getInstance().insertPrefsFieldBooleanValue("subscribed", currentDate.after(lastSubStartDate) && currentDate.before(lastSubEndDate));
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    return true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * May first register an anonymous user through requestUserIdentifier, so a single call can
     * make two requests. It returns the server's SubscriptionEndDate as a long only for a 200
     * response to a "subs" purchase. In-app purchases, other statuses, IOExceptions and the case
     * where no user identifier is obtained all return null.
     */
    public static Long registerPurchaseWithIFS(Context context, SharedPurchase purchase) {
        Log.v("IMCReader", "[][] registerPurchaseWithIFS");
        String userId = requestUserIdentifier(context);

        if (userId != null) {
            String serviceURL = context.getString(R.string.rvs_url) + "/" + API_SEND_RECEIPT;
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(serviceURL);

            JsonObject postObject = new JsonObject();
            postObject.addProperty("UserId", userId);
            postObject.addProperty("MagazineId", context.getResources().getInteger(R.integer.app_node_id));
            postObject.addProperty("ProductId", purchase.getSku());
            postObject.addProperty("PurchaseToken", purchase.getToken());
            // new Date(long) treats getPurchaseDate as milliseconds since the epoch. The result is
            // formatted in the device's default zone and locale, using the same pattern as
            // receiptJsonFromPurchaseObjects.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd'T'HH:mm:ss", Locale.getDefault());
            String dateString = sdf.format(new Date(purchase.getPurchaseDate()));
            postObject.addProperty("PurchaseDate", dateString);

            try {
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-Type", "application/json");
                post.setEntity(new StringEntity(postObject.toString()));
                HttpResponse response = client.execute(post);

                StatusLine statusLine = response.getStatusLine();
                // For in-app purchases the type check fails, so their response body is never read.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK && purchase.getType().equals(IFSSharedStoreUtilities.PURCHASE_TYPE_SUBS)) {
                    HttpEntity entity = response.getEntity();
                    String subscriptionResponseString = EntityUtils.toString(entity, "UTF-8");
                    // A body that is not a JSON object makes Gson throw an unchecked exception,
                    // which this method does not catch.
                    JsonObject obj = new JsonParser().parse(subscriptionResponseString).getAsJsonObject();

                    if (obj != null) {
                        return obj.get("SubscriptionEndDate").getAsLong();

                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Writes the string to a file named json in an EZ_time_tracker folder at the external storage
     * root, replacing any earlier content, and shows a long toast reporting success or failure.
     */
    public static void writeFile(String allDays, Context context) {
        File sdCard = Environment.getExternalStorageDirectory();
        File dir = new File(sdCard.getAbsolutePath() + File.separator + "EZ_time_tracker");
        if (!dir.isDirectory()) {
            dir.mkdir();
        }
        try {
            // The result of mkdir is ignored; this second check detects a failed create and sends
            // it to the catch block as an IOException.
            if (!dir.isDirectory()) {
                throw new IOException(
                        "Unable to create directory EZ_time_tracker. Maybe the SD card is mounted?");
            }
            File file = new File(dir, "json");
            Writer out = new BufferedWriter(new FileWriter(file));
            try {
                out.write(allDays);
            } finally {
                out.close();
            }

            Toast.makeText(context.getApplicationContext(), "Report successfully saved to: " + file.getAbsolutePath(),
                    Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Log.w("eztt", e.getMessage(), e);
            Toast.makeText(context.getApplicationContext(), e.getMessage() + " Unable to write to external storage.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each element is read with getAsLong, so the ids must be numeric. Ids with no local issue are
     * skipped, and each matching issue is saved separately.
     */
    private static void registerPurchasesWithIssueIdList(JsonArray issueIdList) {
        Log.v("IMCReader", "[][] registerPurchasesWithIssueIdList");
        if (issueIdList != null) {
            for (JsonElement element : issueIdList) {
                Issue issue = OrmLiteIssueDAO.getInstance().getIssue(element.getAsLong());
                if (issue != null) {
                    issue.setIssueBought(true);
                    OrmLiteIssueDAO.getInstance().saveIssueToDB(issue);
                }
            }
        }
    }

    /**
     * Builds one receipt object per purchase in list order; an empty list gives an empty array.
     * The token goes under Receipt, and AmazonUserId carries getUserId whatever the seller is.
     */
    private static JsonArray receiptJsonFromPurchaseObjects(ArrayList<SharedPurchase> purchases) {
        Log.v("IMCReader", "[][] receiptJsonFromPurchaseObjects");
        JsonArray jsonArray = new JsonArray();
        for (SharedPurchase iterator : purchases) {
            JsonObject receiptData = new JsonObject();
            receiptData.addProperty("AmazonUserId", iterator.getUserId());
            receiptData.addProperty("MagazineId", iterator.getMagId());
            receiptData.addProperty("ProductId", iterator.getSku());
            receiptData.addProperty("Receipt", iterator.getToken());
            receiptData.addProperty("PurchaseDate", (new SimpleDateFormat("yyyy/MM/dd'T'HH:mm:ss", Locale.getDefault())).format(new Date(iterator.getPurchaseDate())));
            jsonArray.add(receiptData);
        }
        return jsonArray;
    }
}
