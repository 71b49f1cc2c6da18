/*
 * Shows one web page in a WebView, taking the title and address from the launching intent's
 * URL_TITLE_KEY and URL_KEY extras. onCreate records a Google Analytics screen view and configures
 * the WebView for JavaScript, zoom and overview layout. It then shows the spinner and starts
 * loading; the WebViewClient hides the spinner when a page finishes. The back key and the toolbar
 * home item both step back through the WebView's history first, leaving the activity only when no
 * history is left.
 */
package com.dradetra.magictags.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dradetra.magictags.R;
import com.dradetra.magictags.application.AnalyticsApplication;

/**
 * WebView display of web pages.
 * Set the URL_TITLE_KEY and URL_KEY on the intent to use it.
 */
public class ViewSiteActivity extends Activity {

	private static final String TAG = "ViewSiteActivity";

	private Tracker mTracker;

	/**
	 * Extra keys read in onCreate; SignupActivity sets both when opening its policy pages.
	 */
	public static final String URL_TITLE_KEY = "title_key";
	public static final String URL_KEY = "url_key";

	/**
	 * Fallback address loaded when the intent carries no URL_KEY extra.
	 */
	private String WEB_URL = "http://www.home-page.example";
	private WebView browser;
	private TextView titlebar;

    private View loadingSpinner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.viewsite);

        // Obtain the shared Tracker instance for Google Analytics
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        // The cast requires the application object to be an AnalyticsApplication, otherwise it
        // throws ClassCastException.
        mTracker = application.getDefaultTracker();

		//google analytics stuff
		String name = "WebView";
		mTracker.setScreenName(name);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		loadingSpinner = findViewById(R.id.loading_spinner);
        loadingSpinner.setBackgroundColor(getResources().getColor(android.R.color.transparent));

		WebViewClient mywebclient = new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
                // Fires for every finished page, including pages reached through links, so the
                // spinner is hidden after each load.
                showLoadingSpinner(false);
			}
		};

		Intent myintent = getIntent();
		String description = myintent.getStringExtra(URL_TITLE_KEY);
		String url = myintent.getStringExtra(URL_KEY);

		if (url == null)
			url = WEB_URL;

		// Only an empty title is replaced; a missing extra leaves description null and the title
		// bar shows no text.
		if ("".equals(description))
			description = "(No Item Detected)";

		titlebar = findViewById (R.id.textView1);
		titlebar.setText(description);

		browser = findViewById(R.id.webView1);

		browser.getSettings().setJavaScriptEnabled(true);
		browser.getSettings().setUseWideViewPort(true);
		browser.getSettings().setLoadWithOverviewMode(true);
		browser.getSettings().setSupportZoom(true);
		browser.getSettings().setBuiltInZoomControls(true);
		browser.setWebViewClient(mywebclient);

        // Shown before loading starts; onPageFinished above hides it again.
        showLoadingSpinner(true);
		browser.loadUrl(url);
	}

	/**
	 * Handle toolbar options
	 *
	 * @param item - MenuItem chosen
	 * @return boolean for action taken/not taken
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				// Steps back through page history first; the activity is left only when there is
				// nothing left to go back to.
				if (browser.canGoBack()) {
					showLoadingSpinner(false);
					browser.goBack();
				} else {
					onBackPressed(); //go to previous activity
				}
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the key press is handled. Back steps through page history until none remains, then
		// calls finish() directly rather than onBackPressed.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					if (browser.canGoBack()) {
						showLoadingSpinner(false);
						browser.goBack();
					} else {
						showLoadingSpinner(false);
						finish();
					}
					return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// Hides the spinner before leaving, in case back is pressed while a page is still loading.
		showLoadingSpinner(false);
		super.onBackPressed();
	}

    private void showLoadingSpinner(boolean show) {
        loadingSpinner.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
