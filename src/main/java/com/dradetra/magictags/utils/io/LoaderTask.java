package com.dradetra.magictags.utils.io;

import android.os.AsyncTask;

import com.dradetra.magictags.surfaces.mesh.ThyngMeshObject;

import java.util.List;

import timber.log.Timber;

/**
 * Loads mesh data on a background thread. The callback hears onLoadComplete on that thread once
 * the data is read, then onBuildComplete on the main thread, or onLoadError on the main thread if
 * loading failed.
 */
public abstract class LoaderTask extends AsyncTask<Void, Integer, List<ThyngMeshObject>> {

    public interface LoaderTaskCallback {
        void onLoadError(Exception ex);

        void onLoadComplete(List<ThyngMeshObject> data);

        void onBuildComplete(List<ThyngMeshObject> data);
    }

    protected final LoaderTaskCallback callback;
    private Exception error;

    public LoaderTask(LoaderTaskCallback callback) {
        this.callback = callback;
    }

    /**
     * Reads and builds the meshes; runs on the background thread.
     */
    protected abstract List<ThyngMeshObject> build() throws Exception;

    @Override
    protected List<ThyngMeshObject> doInBackground(Void... params) {
        try {
            List<ThyngMeshObject> data = build();
            // onLoadComplete runs here on the background thread, before the result reaches the
            // main thread, so it must not touch views.
            callback.onLoadComplete(data);
            return data;
        } catch (Exception e) {
            Timber.e(e, "Error loading model");
            error = e;
            // The error is kept in a field for onPostExecute, which chooses the callback from it
            // rather than from the null result.
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<ThyngMeshObject> data) {
        // Exactly one of onLoadError and onBuildComplete is called; a build that returns null
        // without throwing still reaches onBuildComplete.
        if (error != null) {
            callback.onLoadError(error);
        } else {
            callback.onBuildComplete(data);
        }
    }
}
