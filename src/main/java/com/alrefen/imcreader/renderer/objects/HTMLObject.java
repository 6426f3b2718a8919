/*
 * Shows HTML content inside an issue page, either embedded in a web view or behind a tap that
 * opens a separate full-screen activity. setUpStandardProperties reads integer flags and the
 * content path from the object's JSON after the base class has done its own setup. It then picks
 * one of the two modes on the UI thread, based on the fullScreen flag. In inline mode
 * processInlineHtml builds, sizes and loads a WebView held in webView, which resizeHtml reloads
 * and removeAllViews drops. In full-screen mode the flags and path travel as intent extras
 * instead, and no web view is created.
 */
package com.alrefen.imcreader.renderer.objects;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.URIHelper;

public class HTMLObject extends InteractiveObject
{

	private boolean fullScreen;
	private boolean zoomingEnabled;
	private boolean scrollingEnabled;
	private boolean userInteractionEnabled;
	private boolean scalesPageToFit;
	private boolean showHorizontalScrollbar;
	private boolean showVerticalScrollbar;
	private boolean isUrl;
	private String path = "";
	private WebView webView;

	/**
	 * Intent extra keys for the full-screen flags; the URL itself goes under the literal key url.
	 */
	public static final String INTERACTION_ENABLED = "interactionEnabled";
	public static final String SCROLLING_ENABLED = "scrollingEnabled";
	public static final String HORIZONTAL_SCROLLBAR = "horizontalScrollBar";
	public static final String VERTICAL_SCROLLBAR = "verticalScrollBar";
	public static final String SCALE_PAGE = "scalePage";
	public static final String ZOOMING_ENABLED = "zoomingEnabled";

	public HTMLObject(Context context)
	{
		super(context);
	}

	@Override
	public void setUpStandardProperties()
	{
		super.setUpStandardProperties();

		// Each flag arrives as an integer, so 1 gives true and 0 gives false; a missing or JSON
		// null key leaves the field at its current value, which is false unless a setter ran
		// first.
		if ((objectJson.get("userInteractionEnabled") != null) && (objectJson.get("userInteractionEnabled").isJsonNull() == false))
		{
			userInteractionEnabled = (objectJson.get("userInteractionEnabled").getAsInt() != 0);
		}

		if ((objectJson.get("scrollingEnabled") != null) && (objectJson.get("scrollingEnabled").isJsonNull() == false))
		{
			scrollingEnabled = (objectJson.get("scrollingEnabled").getAsInt() != 0);
		}

		if ((objectJson.get("showHorizontalScrollbar") != null) && (objectJson.get("showHorizontalScrollbar").isJsonNull() == false))
		{
			showHorizontalScrollbar = (objectJson.get("showHorizontalScrollbar").getAsInt() != 0);
		}

		if ((objectJson.get("showVerticalScrollbar") != null) && (objectJson.get("showVerticalScrollbar").isJsonNull() == false))
		{
			showVerticalScrollbar = (objectJson.get("showVerticalScrollbar").getAsInt() != 0);
		}

		if ((objectJson.get("fullScreen") != null) && (objectJson.get("fullScreen").isJsonNull() == false))
		{
			fullScreen = (objectJson.get("fullScreen").getAsInt() != 0);
		}

		if ((objectJson.get("zoomingEnabled") != null) && (objectJson.get("zoomingEnabled").isJsonNull() == false))
		{
			zoomingEnabled = (objectJson.get("zoomingEnabled").getAsInt() != 0);
		}

		if ((objectJson.get("scalesPageToFit") != null) && (objectJson.get("scalesPageToFit").isJsonNull() == false))
		{
			scalesPageToFit = (objectJson.get("scalesPageToFit").getAsInt() != 0);
		}

		if ((objectJson.get("path") != null) && (objectJson.get("path").isJsonNull() == false))
		{

			path = "file://" + FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(), MainActivity.proofingEnabled) + "/" + objectJson.get("path").toString().replace("\"", "");
			
			path = URIHelper.getInstance().decodeURIPath(path);
		}
		
		// isUrl is read only after path has been built, so a web address is first turned into a
		// file path and then replaced by the block below.
		if ((objectJson.get("isUrl") != null) && (objectJson.get("isUrl").isJsonNull() == false))
		{
			isUrl = (objectJson.get("isUrl").getAsInt() != 0);
		}

		// A web address is loaded as it is, not as a file of the issue.
		if (isUrl && (objectJson.get("path") != null) && (objectJson.get("path").isJsonNull() == false))
		{
			path = objectJson.get("path").getAsString();
		}

		((Activity) getContext()).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Both branches touch views, so this runs on the UI thread; in full-screen mode
				// this object gets a touch listener instead of a child web view.
				if (fullScreen == false)
				{
					processInlineHtml();
				}
				else
				{
					// Full screen content opens in its own web view activity when touched
					setOnTouchListener(new OnTouchListener()
					{
						@Override
						public boolean onTouch(View v, MotionEvent event)
						{
							// Only the down event starts the activity, so a tap launches it once;
							// returning true consumes every event, including the move and up
							// events of that tap.
							if (event.getAction() == MotionEvent.ACTION_DOWN)
							{
								Intent intentInteractiveObject = new Intent(getContext(), RendererWebView.class);

								intentInteractiveObject.putExtra("url", path);
								intentInteractiveObject.putExtra(SCALE_PAGE, scalesPageToFit);
								intentInteractiveObject.putExtra(INTERACTION_ENABLED, userInteractionEnabled);
								intentInteractiveObject.putExtra(SCROLLING_ENABLED, scrollingEnabled);
								intentInteractiveObject.putExtra(HORIZONTAL_SCROLLBAR, showHorizontalScrollbar);
								intentInteractiveObject.putExtra(VERTICAL_SCROLLBAR, showVerticalScrollbar);

								getContext().startActivity(intentInteractiveObject);
							}

							return true;
						}
					});
				}
			}
		});
	}

	private void processInlineHtml()
	{
		((Activity) getContext()).runOnUiThread(new Runnable()
		{
			@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
			@Override
			public void run()
			{
				// Posted again through runOnUiThread, which runs the task at once when already on
				// the UI thread, as it is when called from setUpStandardProperties.
				webView = new WebView(getContext());
				webView.setFocusable(true);
				webView.setFocusableInTouchMode(true);
				webView.requestFocus(View.FOCUS_DOWN);
				webView.getSettings().setAppCacheEnabled(false);
				webView.getSettings().setDomStorageEnabled(true);
				webView.getSettings().setJavaScriptEnabled(true);
				// The widget is a file of the issue; file access is off by default from API 30.
				webView.getSettings().setAllowFileAccess(true);
				webView.getSettings().setLoadWithOverviewMode(true);
				webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
				// Pinch zoom works through the built-in controls while the on-screen zoom buttons
				// stay hidden.
				webView.getSettings().setBuiltInZoomControls(true);
				webView.getSettings().setDisplayZoomControls(false);
				webView.getSettings().setUseWideViewPort(true);
				webView.getSettings().setLoadWithOverviewMode(true);
				webView.setPadding(0, 0, 0, 0);
				if ((objectJson.get("objectWidth") != null) && (objectJson.get("objectWidth").isJsonNull() == false))
				{
					webView.setInitialScale(getScale(objectJson.get("objectWidth").getAsInt()));
				}

				// Remote debugging of web content is for debuggable builds only.
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
						&& (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
				{
					WebView.setWebContentsDebuggingEnabled(true);
				}

				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				{
					webView.getSettings().setAllowFileAccessFromFileURLs(false);
					webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
				}

				if ((objectJson.get("objectWidth") != null)
						&& (objectJson.get("objectHeight") != null)
						&& (objectJson.get("objectWidth").isJsonNull() == false)
						&& (objectJson.get("objectHeight").isJsonNull() == false))
				{
					// Size is the JSON size times objectScale, rounded; an objectWidth of 300 at a
					// scale of 1.5 gives 450 pixels. Without both sizes the web view keeps its
					// default layout parameters.
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(Math.round(objectJson.get("objectWidth").getAsInt() * objectScale), Math.round(objectJson.get("objectHeight").getAsInt() * objectScale));
					webView.setLayoutParams(layoutParams);
				}

				setActions();

				webView.setVisibility(View.INVISIBLE);
				addView(webView);

				// A web address loads as it is; an issue file loads through the overload that
				// takes extra headers, here none.
				if (isUrl)
				{
					webView.loadUrl(path);
				}
				else
				{
					webView.loadUrl(path, null);
				}

				webView.setVisibility(View.VISIBLE);
			}
		});
	}

	@SuppressWarnings({ "unused", "deprecation" })
	private int getScale(int objectWidth)
	{
		((WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Double val = new Double(objectWidth)/new Double(objectWidth);
		val = val * 100d;
		return val.intValue();
	}

	/**
	 * Only inline mode creates a web view, so in full-screen mode, or before setup, this does
	 * nothing.
	 */
	public void resizeHtml()
	{
		if (webView != null)
		{
			webView.reload();
		}
	}

	private void setActions()
	{
	}

	public boolean isFullScreen()
	{
		return fullScreen;
	}

	public void setFullScreen(boolean fullScreen)
	{
		this.fullScreen = fullScreen;
	}

	public boolean isZoomingEnabled()
	{
		return zoomingEnabled;
	}

	public void setZoomingEnabled(boolean zoomingEnabled)
	{
		this.zoomingEnabled = zoomingEnabled;
	}

	public boolean isUrl()
	{
		return isUrl;
	}

	public void setIsUrl(boolean isUrl)
	{
		this.isUrl = isUrl;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}
	
	@Override
	public void removeAllViews()
	{
		// Drops the reference so resizeHtml no longer reloads a view that the parent call then
		// detaches.
		if (webView != null)
		{
			webView = null;
		}
		
		super.removeAllViews();
	}	
}
