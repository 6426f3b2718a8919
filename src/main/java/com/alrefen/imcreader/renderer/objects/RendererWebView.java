package com.alrefen.imcreader.renderer.objects;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alrefen.imcreader.R;

/**
 * Full-screen HTML widget or web page, opened by an HTMLObject with fullScreen set. It loads the
 * "url" extra and applies the object's flags: scale the page to fit, user interaction, scrolling
 * and the two scroll bars. Home-up or back closes it.
 */
public class RendererWebView extends Activity
	{
	private ActionBar actionBar;
	private WebView webView;
	private boolean interactionEnabled;
	private boolean scrollingEnabled;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		setTheme(R.style.AppTheme);
		// requestFeature must come before setContentView.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		actionBar = getActionBar();
		if (actionBar != null)
			{
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setHomeButtonEnabled(true);
			}

		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		boolean scalePage = intent.getBooleanExtra(HTMLObject.SCALE_PAGE, false);
		interactionEnabled = intent.getBooleanExtra(HTMLObject.INTERACTION_ENABLED, true);
		scrollingEnabled = intent.getBooleanExtra(HTMLObject.SCROLLING_ENABLED, true);
		boolean horizontalScrollBar = intent.getBooleanExtra(HTMLObject.HORIZONTAL_SCROLLBAR, false);
		boolean verticalScrollBar = intent.getBooleanExtra(HTMLObject.VERTICAL_SCROLLBAR, false);

		webView = new WebView(this);
		webView.setBackgroundColor(Color.BLACK);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		// Scaling to fit lays the page out at its own width and zooms out to show all of it.
		webView.getSettings().setUseWideViewPort(scalePage);
		webView.getSettings().setLoadWithOverviewMode(scalePage);
		webView.getSettings().setBuiltInZoomControls(scalePage);
		webView.getSettings().setDisplayZoomControls(false);
		webView.setHorizontalScrollBarEnabled(horizontalScrollBar);
		webView.setVerticalScrollBarEnabled(verticalScrollBar);
		// Links stay inside this view.
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient());
		webView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// true swallows the event: all of them without interaction, moves without
				// scrolling.
				if (!interactionEnabled)
					{
					return true;
					}
				return !scrollingEnabled && event.getActionMasked() == MotionEvent.ACTION_MOVE;
			}
		});
		setContentView(webView);

		if (url != null)
			{
			webView.loadUrl(url);
			}
		}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		switch (item.getItemId())
			{
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
			}
		}

	@Override
	protected void onDestroy()
		{
		if (webView != null)
			{
			webView.stopLoading();
			webView.destroy();
			webView = null;
			}
		super.onDestroy();
		}
	}
