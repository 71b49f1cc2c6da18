/*
 * Downloads target images on an AsyncTask worker thread and hands each one to a callback, then
 * signals completion on the UI thread. doInBackground walks the list passed to execute and fetches
 * each target's image from its URL. It calls onLoadImage for each image before the task finishes,
 * after which onPostExecute calls onComplete. A failed fetch is logged and skipped, so onComplete
 * still fires, and onError is never called here.
 */
package com.dradetra.magictags.surfaces.targets;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.dradetra.magictags.application.api.models.ThyngTargetData;
import com.dradetra.magictags.utils.FileHelper;

import java.util.List;

import timber.log.Timber;

public class BuildAugmentedImageDbTask extends AsyncTask<List<ThyngTargetData>, Void, Void> {

    private Context context;
    private BuildImageTargetsCallback buildTargetsCallback;

    public BuildAugmentedImageDbTask(Context context, BuildImageTargetsCallback callback) {
        this.context = context;
        this.buildTargetsCallback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(List<ThyngTargetData>... params) {
        // Only the first argument is read. Calling execute with no list throws
        // ArrayIndexOutOfBoundsException, and a null list throws NullPointerException; both are
        // outside the try, so the task fails without onComplete.
        List<ThyngTargetData> targetDataList = params[0];

        for (int i = 0; i < targetDataList.size(); i++) {
            try {
                ThyngTargetData targetData = targetDataList.get(i);

                Bitmap targetImageBitmap = FileHelper.fetchImageTargetFromUrl(context, targetDataList.get(i).getTargetImageUrl());

                // This runs on the worker thread, so the callback must not touch views directly.
                if (buildTargetsCallback != null) {
                    buildTargetsCallback.onLoadImage(targetData, targetImageBitmap);
                }
            } catch (Exception e) {
                Timber.e(e,"Exception fetching Thyng target image from server!");
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (buildTargetsCallback != null) {
            buildTargetsCallback.onComplete();
        }
    }

    public interface BuildImageTargetsCallback {
        void onLoadImage(ThyngTargetData targetData, Bitmap targetImage);

        void onComplete();

        void onError(Exception e, String message);
    }
}
