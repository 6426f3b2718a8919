/*
 * Puts actions behind a password overlay. checkForCorrectPassword stores a Bundle and shows the
 * inflated overlay. When the user submits the right word from the keyboard, the overlay hides and
 * processCallbackAction reads the Action from that stored bundle and dispatches it to the
 * activity, its store utilities, the DAOs or a web view. A wrong entry clears the field and shows
 * an alert, and the close button hides the overlay and the soft keyboard. Several actions cast the
 * activity to MainActivity, so those actions need that kind of host.
 */
package com.alrefen.imcreader.objects;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.data.OrmLiteSubscriptionDAO;
import com.alrefen.imcreader.data.Subscription;
import com.alrefen.imcreader.renderer.RendererActivity;
import com.alrefen.imcreader.storefront.SimpleWebView;
import com.alrefen.imcreader.util.URIHelper;

/**
 * a call to setParentGuardShowing displays the contents of
 * {@link ParentGuard#view}, and a call to checkForCorrectPassword takes a
 * bundle carrying a {@link ParentGuard.Action} and optional data that will get
 * passed to {@link ParentGuard#processCallbackAction(Bundle)} once the correct
 * password has been entered
 */
public class ParentGuard {
	/**
	 * Each bundle passed to checkForCorrectPassword carries one of these under the ACTION key, and
	 * processCallbackAction switches on it.
	 */
	public enum Action {
		BUY_ISSUE, BUY_SUBSCRIPTION, URI, LINK, NEWSLETTER, REFRESH, RESTORE, ARCHIVE_ISSUES, EXIT, URI_STRING, SUPPORT, PRIVACY, SUBSCRIPTION, MORE_FROM_US
	}

	/**
	 * Bundle keys read by processCallbackAction: ACTION holds a serialized Action,
	 * ISSUE_IDENTIFIER a long, SUB_IDENTIFIER a string, BUTTON_IDENTIFIER an int and URI_STRING a
	 * string.
	 */
	public static final String ACTION = "parent.guard.action";
	public static final String ISSUE_IDENTIFIER = "parent.guard.issue.id";
	public static final String SUB_IDENTIFIER = "parent.guard.subscription";
	public static final String BUTTON_IDENTIFIER = "parent.guard.button.id";
	public static final String LINK_STRING = "parent.guard.link";
	public static final String ACTIVITY = "parent.guard.activity";
	public static final String URI_STRING = "parent.guard.uri";

	private Activity activity;
	private View view;
	private EditText textBox;
	private View closeButtonView;
	/**
	 * Set by checkForCorrectPassword and handed to processCallbackAction on a correct entry. It is
	 * not cleared after use, so if the overlay is shown directly with setParentGuardShowing(true),
	 * a correct entry replays the last stored bundle.
	 */
	private Bundle bundle;

	/**
	 * creates the parentguard layout along with its text box, close button and
	 * whatever other views have been added to parent_guard.xml
	 * 
	 * @param context
	 * @param activity
	 */
	public ParentGuard(Context context, Activity activity) {
		this.activity = activity;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the overlay is not attached anywhere here; callers fetch it
		// with getView to place it, and buildParentGuard supplies its layout params.
		view = inflater.inflate(R.layout.parent_guard, null);
		if (view != null) {
			textBox = (EditText) this.view.findViewById(R.id.parent_guard_text);
			closeButtonView = this.view.findViewById(R.id.parentguardclose);
			buildParentGuard();
		}
		// The overlay starts hidden until checkForCorrectPassword shows it.
		setParentGuardShowing(false);
	}

	/**
	 * adds LayoutParams to {@link ParentGuard#view} and adds an
	 * onTouchListener that prevents a click-through. Also sets the
	 * onEditorActionListener which checks the entered password, and the close
	 * button listener
	 */
	private void buildParentGuard() {
		if (view != null) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			params.gravity = Gravity.CENTER;
			view.setLayoutParams(params);
			view.setFocusable(true);
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// prevent click-through
					return true;
				}
			});
		}
		if (textBox != null) {
			textBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					boolean handled = false;
					// Accepts either the IME Done action or a hardware Enter key-down; the
					// KeyEvent is null when the editor action does not come from an Enter key,
					// hence the null check.
					if (actionId == EditorInfo.IME_ACTION_DONE
							|| (event != null
									&& event.getAction() == KeyEvent.ACTION_DOWN && event
									.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
						// The entry is lower-cased before the comparison, so letter case does not
						// matter, but surrounding spaces do because nothing trims them.
						if (textBox.getText().toString().toLowerCase()
								.equals("january")) {
							// On success the overlay is hidden first, then the stored action runs,
							// then the field is cleared for the next use.
							setParentGuardShowing(false);
							processCallbackAction(bundle);
							textBox.getText().clear();
							handled = true;
						} else {
							// On a wrong entry the field is cleared and a non-cancelable alert is
							// shown whose only button just dismisses it; handled stays false.
							AlertDialog.Builder builder = new AlertDialog.Builder(
									activity);
							textBox.getText().clear();
							builder.setTitle("Invalid Password");
							builder.setMessage("Please try again")
									.setCancelable(false)
									.setPositiveButton("Try Again",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
												}
											});
							builder.show();
						}
					}
					return handled;
				}
			});
		}
		if (closeButtonView != null) {
			closeButtonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Closing leaves the stored bundle and any typed text in place.
					setParentGuardShowing(false);
					InputMethodManager imm = (InputMethodManager) activity
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(textBox.getWindowToken(), 0);
				}
			});
		}
	}

	/**
	 * sets class bundle to provided bundle and calls setParentGuardShowing with
	 * true
	 * 
	 * @param bundle
	 */
	public void checkForCorrectPassword(Bundle bundle) {
		// The bundle is stored before the overlay is shown, so the editor listener always sees the
		// bundle for the current request.
		setGuardBundle(bundle);
		setParentGuardShowing(true);
	}

	private void setGuardBundle(Bundle bundle) {
		this.bundle = bundle;
	}

	/**
	 * Does nothing when the bundle has no ACTION entry. The cases BUY_ISSUE, BUY_SUBSCRIPTION,
	 * NEWSLETTER, REFRESH, RESTORE, ARCHIVE_ISSUES and SUBSCRIPTION cast the activity to
	 * MainActivity and throw ClassCastException under any other host.
	 */
	public void processCallbackAction(Bundle bundle) {
		if (bundle.get(ACTION) != null) {
			Action action = (Action) bundle.getSerializable(ACTION);
			switch (action) {
			case BUY_ISSUE:
				// Loads the issue by its long id from the DAO and hands it to the store utilities;
				// this is the only case that hides the overlay again itself.
				Issue issue = OrmLiteIssueDAO.getInstance().getIssue(
						bundle.getLong(ISSUE_IDENTIFIER));
				((MainActivity) activity).storeUtilities.buyIssue(activity,
						issue);
				setParentGuardShowing(false);
				break;
			case BUY_SUBSCRIPTION:
				((MainActivity) activity).storeUtilities.buySubscription(
						activity, bundle.getString(SUB_IDENTIFIER));
				break;
			case LINK:
				if (activity instanceof RendererActivity)
					((RendererActivity) activity).processLink(bundle
							.getString("URL"));
				if (activity instanceof MainActivity) {
					String url = bundle.getString(URI_STRING);
					if (url.toLowerCase().contains("market://")) {
						goToPlayStore(url);
					}
					if (url.toLowerCase().contains("amzn://")) {
						goToAmazoneStore(url);
					}
				}
				break;
			// Only a RendererActivity acts on this; URIHelper navigates to the page named by
			// URI_STRING.
			case URI:
				if (activity instanceof RendererActivity) {
					String uri = bundle.getString(URI_STRING);
					URIHelper.getInstance().goToPage(activity, uri);
				}
				break;
			case NEWSLETTER:
				((MainActivity) activity).showDataCaptureScreen(false);
				break;
			case REFRESH:
				((MainActivity) activity).refreshStoreFront();
				break;
			case RESTORE:
				((MainActivity) activity).storeUtilities.restorePurchases();
				Toast.makeText(activity, "Purchases will be restored.",
						Toast.LENGTH_SHORT).show();
				break;
			case ARCHIVE_ISSUES:
				((MainActivity) activity).allIssuesFragment
						.toggleArchivingIssues(true);
				break;
			case EXIT:
				activity.finish();
				break;
			// Reads the lower-case "url" key, not URI_STRING, and opens it in SimpleWebView with
			// request code 0.
			case SUPPORT:
				Intent supportIntent = new Intent(activity, SimpleWebView.class);
				supportIntent.putExtra("url", bundle.getString("url"));
				activity.startActivityForResult(supportIntent, 0);
				break;
			case PRIVACY:
				Intent privacyIntent = new Intent(activity, SimpleWebView.class);
				privacyIntent.putExtra("url",
						activity.getString(R.string.privacy_policy_url));
				activity.startActivityForResult(privacyIntent, 0);
				break;
			// BUTTON_IDENTIFIER is used as the subscription's order number; when no subscription
			// has that number, nothing happens.
			case SUBSCRIPTION:
				Subscription subscription = OrmLiteSubscriptionDAO.getInstance()
						.getSubscriptionWithOrderNumber(
								bundle.getInt(BUTTON_IDENTIFIER));
				if (subscription != null)
					((MainActivity) activity).buySubscription(subscription
							.getSubscriptionSku());
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Opens the URL with ACTION_VIEW in a new task, but only when the activity is set and
	 * MainActivity.deviceType is "android".
	 */
	private void goToPlayStore(String url) {
		Intent goToPlayStore = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (goToPlayStore != null) {
			goToPlayStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (activity != null && MainActivity.deviceType.equals("android"))
				activity.startActivity(goToPlayStore);
		}
	}

	/**
	 * Same as goToPlayStore, but the URL is started only when the device type is "kindle".
	 */
	private void goToAmazoneStore(String url) {
		Intent goToAmazonStore = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (goToAmazonStore != null) {
			goToAmazonStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (activity != null && MainActivity.deviceType.equals("kindle"))
				activity.startActivity(goToAmazonStore);
		}
	}

	/**
	 * Replacing the view does not rewire the listeners: the text box and close button still belong
	 * to the originally inflated layout.
	 */
	public void setView(View view) {
		this.view = view;
	}

	public View getView() {
		return view;
	}

	/**
	 * shows or hides the parent guard view {@link ParentGuard#view} using
	 * {@link View#setVisibility(int)} and {@link View#bringToFront()}
	 * 
	 * @param isShowing
	 *            - boolean (show the view or not)
	 */
	public void setParentGuardShowing(boolean isShowing) {
		// bringToFront raises the overlay above its siblings; hiding uses INVISIBLE, so the
		// overlay keeps its layout space but stops drawing and receiving touches.
		if (isShowing) {
			view.setVisibility(View.VISIBLE);
			view.bringToFront();
		} else {
			view.setVisibility(View.INVISIBLE);
		}
	}
}
