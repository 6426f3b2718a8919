/*
 * Lets a proofing build choose which publication feed to open. onCreate shows a loading message
 * and starts a background task that downloads the list and reads it with Gson. Back on the main
 * thread, the task refills PublicationContent and shows the titles, and a tapped row is looked up
 * by its position in PublicationContent.ITEMS. When the fetch or parse fails, or the list is
 * empty, the empty view shows a message instead.
 */
package com.alrefen.imcreader.proofing;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alrefen.imcreader.R;
import com.alrefen.imcreader.proofing.data.PublicationContent;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Proofing builds start here: the publications list is fetched from proofing_url, a JSON object
 * whose "publications" array holds {pubid, bundleid, cover, title, feed}. The titles are listed;
 * a tap returns RESULT_OK with the chosen publication's feed in the "JSON_URL" extra.
 */
public class ProofingActivity extends Activity {

    private static final String TAG = "ProofingActivity";
    /**
     * Extra key under which the chosen feed goes back to the caller.
     */
    public static final String JSON_URL = "JSON_URL";

    private ListView publicationList;
    private TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.proofing_activity);

        publicationList = (ListView) findViewById(R.id.proofingList);
        messageView = (TextView) findViewById(R.id.proofingMessage);
        // The message view stands in for the list while it has no rows, so the loading, failure
        // and empty messages all show through it.
        publicationList.setEmptyView(messageView);
        messageView.setText(R.string.proofing_loading);

        publicationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows exist only once the adapter is set, after ITEMS was refilled in title
                // order, so the row position picks the matching publication.
                PublicationContent.Publication publication = PublicationContent.ITEMS.get(position);
                if (publication != null) {
                    Intent result = new Intent();
                    result.putExtra(JSON_URL, publication.getFeed());
                    setResult(RESULT_OK, result);
                    finish();
                }
            }
        });

        // The list address comes from the proofing_url string resource.
        new LoadPublicationsTask().execute(getString(R.string.proofing_url));
    }

    /**
     * Fetches and parses the list off the main thread. The result is null when the list could not
     * be fetched or read.
     */
    private class LoadPublicationsTask extends AsyncTask<String, Void, List<PublicationContent.Publication>> {

        @Override
        protected List<PublicationContent.Publication> doInBackground(String... urls) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
                try {
                    // Any status other than 200 counts as a failure, just like a network error.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return null;
                    }
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int read;
                    // read returns -1 at the end of the stream; until then each chunk is appended,
                    // so the whole body is in memory before parsing.
                    while ((read = in.read(buffer)) != -1) {
                        body.write(buffer, 0, read);
                    }
                    in.close();

                    // The body is decoded as UTF-8. getAsJsonObject throws if the top level is not
                    // a JSON object, and the RuntimeException catch turns that into a null result.
                    JsonObject root = new JsonParser().parse(body.toString("UTF-8")).getAsJsonObject();
                    JsonArray publicationsArray = root.getAsJsonArray("publications");
                    List<PublicationContent.Publication> publications = new ArrayList<PublicationContent.Publication>();
                    // A missing "publications" array gives an empty list, not a failure, so the
                    // user sees the no-publications message.
                    if (publicationsArray != null) {
                        Gson gson = new Gson();
                        for (JsonElement element : publicationsArray) {
                            publications.add(gson.fromJson(element, PublicationContent.Publication.class));
                        }
                    }
                    return publications;
                } finally {
                    // Runs on the return paths and on exceptions alike, so the connection is
                    // released either way.
                    connection.disconnect();
                }
            } catch (IOException e) {
                Log.w(TAG, "Publications list failed: " + e.getMessage());
            } catch (RuntimeException e) {
                // Gson's parse errors (not JSON, or not an object) are unchecked.
                Log.w(TAG, "Publications list unreadable: " + e.getMessage());
            }
            return null;
        }

        /**
         * The shared list is replaced, so its keys 0..n-1 are the rows of the list view.
         */
        @Override
        protected void onPostExecute(List<PublicationContent.Publication> publications) {
            if (publications == null) {
                messageView.setText(R.string.proofing_load_failed);
                return;
            }

            // Cleared first so entries from an earlier load do not stay ahead of the new rows.
            PublicationContent.ITEMS.clear();
            List<String> titles = new ArrayList<String>();
            for (PublicationContent.Publication publication : publications) {
                PublicationContent.addItem(publication);
                titles.add(publication.getTitle());
            }

            if (titles.isEmpty()) {
                messageView.setText(R.string.proofing_no_publications);
            }
            // With no titles the adapter is empty, so the empty view keeps showing the message set
            // just above.
            publicationList.setAdapter(new ArrayAdapter<String>(ProofingActivity.this,
                    android.R.layout.simple_list_item_1, titles));
        }
    }
}
