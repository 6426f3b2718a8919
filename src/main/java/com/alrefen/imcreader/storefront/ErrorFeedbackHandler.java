package com.alrefen.imcreader.storefront;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alrefen.imcreader.R;

/**
 * The error screen shown when the feed could not be loaded and no issues are stored. It names the
 * problem and offers a Retry button, which returns RESULT_OK so the caller loads again.
 *
 * Extras: "error_type" 1 = network error; "error_message" 1 = no connection, 2 = the download
 * failed.
 */
public class ErrorFeedbackHandler extends Activity {

    public static final int ERROR_FEEDBACK_REQUEST = 5177;

    public static final int ERROR_TYPE_NETWORK = 1;
    public static final int ERROR_MESSAGE_NO_CONNECTION = 1;
    public static final int ERROR_MESSAGE_DOWNLOAD_FAILED = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.error_feedback);

        TextView titleView = (TextView) findViewById(R.id.errorFeedbackTitle);
        TextView messageView = (TextView) findViewById(R.id.errorFeedbackMessage);

        Intent intent = getIntent();
        int errorType = intent.getIntExtra("error_type", 0);
        int errorMessage = intent.getIntExtra("error_message", 0);

        if (errorType == ERROR_TYPE_NETWORK) {
            titleView.setText(R.string.alert_title_network_error);
        }

        if (errorMessage == ERROR_MESSAGE_NO_CONNECTION) {
            messageView.setText(R.string.no_connection_message);
        } else if (errorMessage == ERROR_MESSAGE_DOWNLOAD_FAILED) {
            messageView.setText(R.string.alert_message_failed_download_resource);
        }

        findViewById(R.id.errorFeedbackRetry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
