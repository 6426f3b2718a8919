package com.alrefen.imcreader.storefront;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.alrefen.imcreader.R;
import com.alrefen.imcreader.data.DataCaptureFormData;
import com.alrefen.imcreader.data.OrmLiteDataCaptureFormDataDAO;
import com.alrefen.imcreader.data.OrmLitePreferenceDAO;
import com.google.gson.JsonObject;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.IOException;
import java.util.List;

/**
 * The newsletter sign-up form: first name, last name and email address. A filled form is stored
 * as DataCaptureFormData and posted to the publisher's server. Once the server has taken it, the
 * "datacapturesent" preference is set and the menu no longer offers the form.
 *
 * MainActivity also creates this class without starting it, to send a form stored earlier, so
 * sendDataToServer and the static checks use no Context of their own: the server address is kept
 * in a preference while the form is on screen.
 */
public class DataCapture extends Activity {

    private static final String TAG = "DataCapture";

    /** Set true once every stored form has been taken by the server. */
    public static final String DATA_CAPTURE_SENT = "datacapturesent";
    /** Where the stored forms are posted; written while the form is on screen. */
    public static final String DATA_CAPTURE_URL = "data_capture_url";
    /** When the form was last due by itself (ms). */
    public static final String DATA_CAPTURE_SHOWN = "data_capture_shown";
    /** How long the form waits before it shows itself again: a week. */
    public static final long SHOW_INTERVAL = 7L * 24 * 60 * 60 * 1000;
    /** Path of the sign-up call under rvs_url. */
    public static final String API_DATA_CAPTURE = "api/DataCapture";

    private EditText firstNameText;
    private EditText lastNameText;
    private EditText emailText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_capture);

        OrmLitePreferenceDAO.getInstance().insertPrefsFieldStringValue(DATA_CAPTURE_URL,
                getString(R.string.rvs_url) + "/" + API_DATA_CAPTURE);

        firstNameText = (EditText) findViewById(R.id.dataCaptureFirstName);
        lastNameText = (EditText) findViewById(R.id.dataCaptureLastName);
        emailText = (EditText) findViewById(R.id.dataCaptureEmail);

        findViewById(R.id.dataCaptureSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitForm();
            }
        });

        findViewById(R.id.dataCaptureClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * A form with an empty field is refused with a message. A full one is stored, sent, and the
     * screen closes.
     */
    private void submitForm() {
        String firstName = firstNameText.getText().toString().trim();
        String lastName = lastNameText.getText().toString().trim();
        String email = emailText.getText().toString().trim();

        if (firstName.isEmpty() || lastName.isEmpty() || email.isEmpty()) {
            Toast.makeText(this, R.string.data_capture_empty_field, Toast.LENGTH_LONG).show();
            return;
        }

        DataCaptureFormData formData = new DataCaptureFormData();
        formData.setFirstName(firstName);
        formData.setLastName(lastName);
        formData.setEmailAddress(email);
        OrmLiteDataCaptureFormDataDAO.getInstance().saveFormDataToDB(formData);

        sendDataToServer();
        finish();
    }

    /**
     * Posts every stored form to the server on a worker thread, one JSON object each. When all of
     * them get HTTP 200 the "datacapturesent" preference is set; otherwise the forms stay pending
     * and are sent again after a later feed load.
     */
    public void sendDataToServer() {
        final String serviceURL = OrmLitePreferenceDAO.getInstance().prefsFieldStringValue(DATA_CAPTURE_URL);
        final List<DataCaptureFormData> formDataList = OrmLiteDataCaptureFormDataDAO.getInstance().getFormData();

        if (serviceURL == null || formDataList.isEmpty()) {
            return;
        }

        new Thread(new Runnable() {
            public void run() {
                boolean allSent = true;
                HttpClient client = new DefaultHttpClient();

                for (DataCaptureFormData formData : formDataList) {
                    JsonObject postObject = new JsonObject();
                    postObject.addProperty("FirstName", formData.getFirstName());
                    postObject.addProperty("LastName", formData.getLastName());
                    postObject.addProperty("EmailAddress", formData.getEmailAddress());

                    HttpPost post = new HttpPost(serviceURL);
                    try {
                        post.setHeader("Accept", "application/json");
                        post.setHeader("Content-Type", "application/json");
                        post.setEntity(new StringEntity(postObject.toString(), "UTF-8"));
                        HttpResponse response = client.execute(post);
                        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                            allSent = false;
                        }
                        if (response.getEntity() != null) {
                            response.getEntity().getContent().close();
                        }
                    } catch (IOException e) {
                        Log.w(TAG, "sendDataToServer: " + e.getMessage());
                        allSent = false;
                    }
                }

                if (allSent) {
                    OrmLitePreferenceDAO.getInstance().insertPrefsFieldBooleanValue(DATA_CAPTURE_SENT, true);
                }
            }
        }).start();
    }

    /**
     * The form shows itself after a feed load when nothing has been sent, no form is waiting to be
     * sent and it has not been shown for a week. The first check only starts that week, so a very
     * first start shows the storefront; each time the form is due the time is recorded.
     */
    public static boolean shouldShowDataCaptureCheck() {
        if (OrmLitePreferenceDAO.getInstance().prefsFieldBooleanValue(DATA_CAPTURE_SENT)
                || !OrmLiteDataCaptureFormDataDAO.getInstance().getFormData().isEmpty()) {
            return false;
        }
        Long shown = OrmLitePreferenceDAO.getInstance().prefsFieldLongValue(DATA_CAPTURE_SHOWN);
        long now = System.currentTimeMillis();
        if (shown != null && now - shown < SHOW_INTERVAL) {
            return false;
        }
        OrmLitePreferenceDAO.getInstance().insertPrefsFieldLongValue(DATA_CAPTURE_SHOWN, now);
        return shown != null;
    }

    /**
     * True when a filled form is stored and has not yet been taken by the server.
     */
    public static boolean getDataFormCapturePreferenceFromDB() {
        return !OrmLitePreferenceDAO.getInstance().prefsFieldBooleanValue(DATA_CAPTURE_SENT)
                && !OrmLiteDataCaptureFormDataDAO.getInstance().getFormData().isEmpty();
    }
}
