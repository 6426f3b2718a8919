/*
 * Downloads the issue feed JSON over HTTP in the background and checks it. When the feed yields an
 * interface URL, it fetches that second JSON document with the same client. JsonHelper does all
 * parsing and processing. doInBackground returns true or false, and onPostExecute turns that into
 * the success or failure callback on the main thread, clearing the stored issues first on success.
 * The activity reference is only captured after the interface JSON was processed, so the store
 * front is refreshed only on that path, whatever the result.
 */
package com.alrefen.imcreader.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.callbacks.BasicCallbackInterface;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.util.JsonHelper;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadJsonTask extends AsyncTask<Object, Void, Boolean> {

    private BasicCallbackInterface basicCallbackInterface;
    /**
     * Set only in doInBackground when the second argument is a MainActivity; otherwise it stays
     * null and the store-front refresh is skipped.
     */
    private MainActivity activity;

    public DownloadJsonTask(BasicCallbackInterface basicCallbackInterface) {
        Log.v("IMCReader", "<><> DownloadJsonTask.DownloadJsonTask(BasicCallbackInterface basicCallbackInterface)");
        this.basicCallbackInterface = basicCallbackInterface;
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        Log.v("IMCReader", "<><> DownloadJsonTask.doInBackground(Object... params");
        // The first argument is the feed URL; the second is read only after the interface JSON is
        // processed and may be null or another type.
        String jsonURL = (String) params[0];

        InputStream is_Issues = null;
        InputStream is_Interface = null;

        JsonObject obj_Issues;
        JsonObject obj_Interface;

        String jsonInterfaceURL;

        JsonHelper jsonHelper;

        boolean validFeed = false;

        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(jsonURL);
            HttpResponse httpResponse = httpClient.execute(httpGet);
            HttpEntity httpEntity = httpResponse.getEntity();
            is_Issues = httpEntity.getContent();

            jsonHelper = new JsonHelper();
            obj_Issues = jsonHelper.createJSONObject(is_Issues);
            // An invalid feed returns false straight away; the finally block still closes this
            // stream.
            validFeed = jsonHelper.checkFeed(obj_Issues);

            if (validFeed) {
                jsonInterfaceURL = jsonHelper.processJSONFeed(obj_Issues);

                // A valid feed with no interface URL still ends in true, without a second request.
                if (jsonInterfaceURL != null && !jsonInterfaceURL.isEmpty()) {

                    HttpGet httpGetInterface = new HttpGet(jsonInterfaceURL);
                    httpResponse = httpClient.execute(httpGetInterface);
                    httpEntity = httpResponse.getEntity();
                    is_Interface = httpEntity.getContent();
                    obj_Interface = jsonHelper.createJSONObject(is_Interface);
                    jsonHelper.processInterfaceJSON(obj_Interface);

                    if (params[1] != null && params[1] instanceof MainActivity) {
                        activity = (MainActivity) params[1];
                    }
                }
            } else {
                return false;
            }
        } catch (ClientProtocolException e) {
            // Protocol, network and JSON parse errors all end as false, which leads to the failure
            // callback.
            e.printStackTrace();
            return false;
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Both streams are closed here on every path; is_Interface stays null when the second
            // request never ran.
            if (is_Issues != null) {
                try {
                    is_Issues.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is_Interface != null) {
                try {
                    is_Interface.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        Log.v("IMCReader", "<><> DownloadJsonTask.onPostExecute(Boolean success)");
        // The stored issues are cleared before the success callback runs, so the callback sees an
        // empty issue table.
        if (success) {
            OrmLiteIssueDAO.getInstance().clearIssues();
            basicCallbackInterface.postExecuteSuccessCallback();
        } else {
            basicCallbackInterface.postExecuteFailureCallback();
        }
        // Runs for both results, but activity is only set when the interface JSON was processed.
        if (activity != null && activity.allIssuesFragment != null) {
            activity.allIssuesFragment.refreshStoreFront();
        }
    }
}
