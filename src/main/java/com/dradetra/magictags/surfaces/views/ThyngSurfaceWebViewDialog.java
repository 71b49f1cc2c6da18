/*
 * Shows the web page linked from an AR object inside a dialog sized to a fraction of the display.
 * showDialog packs the object's description and link into fragment arguments. onCreateView wires
 * exit, back, forward, refresh and pull-to-refresh controls and installs a WebViewClient that
 * drives the spinner, the error panel and the enabled state of the navigation buttons. It loads
 * the link only on first creation. On recreation, the WebView's history comes back through
 * onSaveInstanceState and onViewStateRestored.
 */
package com.dradetra.magictags.surfaces.views;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dradetra.magictags.R;
import com.dradetra.magictags.application.ThyngAnalyticsManager;
import com.dradetra.magictags.application.api.models.ThyngSurfaceObjectData;

import timber.log.Timber;

public class ThyngSurfaceWebViewDialog extends DialogFragment {
    public static final String TAG = ThyngSurfaceWebViewDialog.class.getSimpleName();

    /**
     * Fractions of the display size applied in onStart: on a 1080×1920 display the window becomes
     * 972×1344 pixels, the products truncated to int.
     */
    public static final float DIALOG_WIDTH_PERCENTAGE = 0.9f;
    public static final float DIALOG_HEIGHT_PERCENTAGE = 0.7f;

    /**
     * Argument keys written by showDialog and read back in onCreateView.
     */
    public static final String OBJECT_DESCRIPTION_ATTRIBUTE = "object_description";
    public static final String OBJECT_LINK_ATTRIBUTE = "object_link";

    private final String TRACKER_SCREEN_NAME = "WebView";

    /**
     * Supplied through showDialog; when null, cancellation is not reported to anyone.
     */
    private DialogInterface.OnCancelListener cancelListener;

    private SwipeRefreshLayout swipeRefreshLayout;

    private static Dialog surfaceWebViewDialog;
    private TextView dialogMessageHeader;
    private TextView dialogMessageBody;
    private View dialogMessageContainer;

    private WebView webView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_surface_webview, container);
        webView = rootView.findViewById(R.id.object_webview);
        swipeRefreshLayout = rootView.findViewById(R.id.swipeContainer);

        // Pull-to-refresh reloads the current page; onPageStarted turns the spinner on and
        // onPageFinished turns it off.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
            }
        });

        dialogMessageContainer = rootView.findViewById(R.id.dialog_message_container);
        dialogMessageHeader = rootView.findViewById(R.id.dialog_message_header);
        dialogMessageBody = rootView.findViewById(R.id.dialog_message_body);

        Button exitButton = rootView.findViewById
                (R.id.webview_back_button);
        // Exit uses dismiss, not cancel, so the cancelListener is not called when the user leaves
        // this way.
        exitButton.setOnClickListener
                (new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });

        // Declared final so the WebViewClient below can update it after each page load.
        final ImageButton previousButton = rootView.findViewById(R.id.webview_previous_button);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing when there is no history; onPageFinished also disables the button
                // in that case.
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });

        final ImageButton nextButton = rootView.findViewById(R.id.webview_next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });

        ImageButton refreshButton = rootView.findViewById(R.id.webview_refresh_button);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Loading a blank page first clears the current page; the page that was current
                // is then loaded again.
                String currentUrl = webView.getUrl();
                webView.loadUrl(getActivity().getResources().getString(R.string.about_blank_url));
                webView.loadUrl(currentUrl);
            }
        });

        // The client keeps the spinner, the error panel and the navigation buttons in step with
        // each load.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                swipeRefreshLayout.setRefreshing(true);
                // A new load hides an earlier load's error; an error of this one shows it again.
                showErrorMessage(false, null);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // After each load the buttons mirror the history; on the first page canGoBack is
                // false, so previous is dimmed to 0.2 alpha and disabled.
                swipeRefreshLayout.setRefreshing(false);

                if (!webView.canGoBack()) {
                    enableNavigationButton(false, previousButton);
                } else {
                    enableNavigationButton(true, previousButton);
                }

                if (!webView.canGoForward()) {
                    enableNavigationButton(false, nextButton);
                } else {
                    enableNavigationButton(true, nextButton);
                }
            }

            // From API 23 this overload is called for errors on any resource of the page, not only
            // the main document, so a failed subresource also shows the error panel.
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                showErrorMessage(true, error.getDescription().toString());
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                showErrorMessage(true, description);
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);

        String objectLink = null;
        String objectDescription = null;
        Bundle args = getArguments();

        if (args != null) {
            objectLink = args.getString(OBJECT_LINK_ATTRIBUTE);
            objectDescription = args.getString(OBJECT_DESCRIPTION_ATTRIBUTE);
        }

        // On recreation the load is skipped because onViewStateRestored restores the WebView's own
        // state; a missing link shows the "no info" panel instead of loading.
        if (savedInstanceState == null) {
            if (objectLink == null) {
                showEmptyMessage(true);
            } else {
                webView.loadUrl(objectLink);
            }
        }

        TextView dialogTitle = rootView.findViewById(R.id.object_webview_title);
        // A null description leaves the title empty.
        dialogTitle.setText(objectDescription);

        ThyngAnalyticsManager.trackScreen(TRACKER_SCREEN_NAME);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView's back/forward state in the fragment's bundle for onViewStateRestored
        // to read.
        webView.saveState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Runs after onCreateView, which skipped loading when a saved state exists, so the
        // restored state replaces nothing.
        webView.restoreState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Sized in onStart because the dialog window exists by then; this runs on every start, so
        // it follows the current display metrics.
        int dialogWidth = (int) (getResources().getDisplayMetrics().widthPixels * DIALOG_WIDTH_PERCENTAGE);
        int dialogHeight = (int) (getResources().getDisplayMetrics().heightPixels * DIALOG_HEIGHT_PERCENTAGE);
        getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
    }


    public static void showDialog(FragmentManager fragmentManager, ThyngSurfaceObjectData objectData, DialogInterface.OnCancelListener cancelListener) {
        if (fragmentManager != null) {
            dismissDialog();

            try {
                Bundle objectBundle = new Bundle();
                // objectData must not be null: only IllegalStateException is caught here.
                objectBundle.putString(OBJECT_DESCRIPTION_ATTRIBUTE, objectData.getObjectDescription());
                objectBundle.putString(OBJECT_LINK_ATTRIBUTE, objectData.getObjectLink());

                // A new fragment is built each time; description and link travel in its arguments
                // so onCreateView reads them again after recreation.
                ThyngSurfaceWebViewDialog webViewDialog = new ThyngSurfaceWebViewDialog();
                webViewDialog.setArguments(objectBundle);
                // Called from onCancel when the user cancels the dialog.
                webViewDialog.setCancelListener(cancelListener);
                webViewDialog.show(fragmentManager, TAG);
            } catch (IllegalStateException e) {
                Timber.e(e, "Unable to display network connection dialog!");
            }
        }
    }

    /**
     * Acts only on a tracked dialog that is showing, and closes it without calling the cancel
     * listener.
     */
    public static void dismissDialog() {
        if (surfaceWebViewDialog != null) {
            if (surfaceWebViewDialog.isShowing()) {
                surfaceWebViewDialog.dismiss();
                surfaceWebViewDialog = null;
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    public void setCancelListener(DialogInterface.OnCancelListener cancelListener) {

        this.cancelListener = cancelListener;
    }

    /**
     * Stops the spinner itself because no page load will follow to do it; the header is cleared so
     * only the "no info" body text shows.
     */
    private void showEmptyMessage(boolean show) {
        swipeRefreshLayout.setRefreshing(false);

        if (show) {
            dialogMessageHeader.setText(null);
            dialogMessageBody.setText(R.string.surface_webview_dialog_no_info_available);
            dialogMessageContainer.setVisibility(View.VISIBLE);
        } else {
            dialogMessageHeader.setText(null);
            dialogMessageBody.setText(null);
            dialogMessageContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Hiding clears both texts as well, so a later panel never shows stale error text; the spinner
     * is left to the page callbacks.
     */
    private void showErrorMessage(boolean show, String errorDescription) {
        if (show) {
            dialogMessageHeader.setText(R.string.surface_webview_dialog_error_header);
            dialogMessageBody.setText(errorDescription);
            dialogMessageContainer.setVisibility(View.VISIBLE);
        } else {
            dialogMessageContainer.setVisibility(View.GONE);
            dialogMessageHeader.setText(null);
            dialogMessageBody.setText(null);
        }
    }

    /**
     * A null button is ignored; a disabled button is drawn at 20% opacity so the user can see it
     * is unavailable.
     */
    private void enableNavigationButton(boolean isEnabled, ImageButton navigationButton) {
        if (navigationButton != null) {
            if (isEnabled) {
                navigationButton.setAlpha(1.0f);
                navigationButton.setEnabled(true);
            } else {
                navigationButton.setAlpha(0.2f);
                navigationButton.setEnabled(false);
            }
        }
    }
}
