/*
 * Shared base for the SOAP endpoint classes. Its getters supply the API key, service URL and
 * namespace that subclasses pass to ThyngSOAPManager, and subclasses override getApiUrl to point
 * elsewhere.
 */
package com.dradetra.magictags.application.api;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public abstract class ThyngBaseApi {

    protected static final String THYNG_SOAP_URL
            = "https://api.service.example/mtwebservice8q2.asmx";

    protected static final String THYNG_SOAP_CHANNEL_URL_ENDPOINT
            = "https://api.service.example/mtwebservice8q2.asmx";

    /**
     * Also the prefix of every SOAP action, which is formed as namespace plus method name.
     */
    public static final String THYNG_SOAP_NAMESPACE
            = "http://tempuri.org/";


    /**
     * Methods:
     */

    public static Future submitTask(Runnable task) {
        // Submits the task to a new cached thread pool and returns a future for it.
        ExecutorService executor = Executors.newCachedThreadPool();
        return executor.submit(task);
    }

    protected String getApiKey() {
        return "YOUR_API_KEY";
    }

    protected String getApiUrl() {
        return THYNG_SOAP_URL;
    }

    protected String getApiNameSpace() {
        return THYNG_SOAP_NAMESPACE;
    }




    /** Interfaces */

    public interface ThyngApiCallback<T>{

        void onSuccess(T result);

        /**
         * errorCode is a library code, 3 or 4 from ThyngApiError, or 0 for a thrown exception.
         */
        void onError(int errorCode, String message);
    }
}
