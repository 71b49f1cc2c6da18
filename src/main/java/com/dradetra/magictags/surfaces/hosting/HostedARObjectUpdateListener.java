package com.dradetra.magictags.surfaces.hosting;

import com.dradetra.magictags.application.api.models.ThyngSurfaceObjectData;

/**
 * Interfaces for listening to changes to the user hosted AR object collection
 */
public interface HostedARObjectUpdateListener {

    /**
     * Called when retrieved (possibly only an update) object match what we are looking for
     *
     * @param objectData host object which had been updated
     */
    void onObjectUpdate(final ThyngSurfaceObjectData objectData);

    /**
     * Called when host object which we are looking for had been removed.
     *
     * @param objectData host object which had been removed
     */
    void onObjectRemove(final ThyngSurfaceObjectData objectData);

    /**
     * Called when host object update listening fail
     *
     * @param errorMsg error description
     */
    void onError(final String errorMsg);
}
