// Stand-in for Branch's deep-link service (io.branch.referral.Branch): no server. initSession hands
// the listener, on the main thread, the parameters of the link the activity was opened with (the
// query parameters of that Uri, as made by the stand-in BranchUniversalObject.getShortUrl, plus
// "~referring_link" = the link itself), or a BranchError when it was opened without a link.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Branch {

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    private static Branch instance;
    private static boolean loggingEnabled = false;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Branch() {
    }

    public static void enableLogging() {
        loggingEnabled = true;
    }

    public static synchronized Branch getAutoInstance(Context context) {
        return getInstance();
    }

    public static synchronized Branch getInstance() {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    public boolean initSession(final BranchReferralInitListener callback, Uri data, Activity activity) {
        JSONObject params = null;
        BranchError error = null;
        // Unlike Branch, which always reports "+clicked_branch_link" (false, with no error, when
        // opened without a link), this stub gives only the link's query parameters, or an error.
        if (data == null || data.isOpaque() || data.getQueryParameterNames().isEmpty()) {
            error = new BranchError("No link parameters: the activity was not opened with a link");
        } else {
            try {
                params = new JSONObject();
                for (String key : data.getQueryParameterNames()) {
                    params.put(key, data.getQueryParameter(key));
                }
                params.put("~referring_link", data.toString());
            } catch (JSONException e) {
                params = null;
                error = new BranchError("Could not read the link parameters: " + e.getMessage());
            }
        }
        if (loggingEnabled) {
            Timber.d("Branch stand-in: session for " + data + " -> " + (error == null ? params : error.getMessage()));
        }
        final JSONObject referringParams = params;
        final BranchError branchError = error;
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onInitFinished(referringParams, branchError);
                }
            });
        }
        return true;
    }
}
