// Stand-in for the AWS Mobile SDK's AWSMobileClient (com.amazonaws.mobile.client), a Cognito
// sign-in service: initialize(context).execute() signs the device in (anonymously, locally) and
// sets up the configuration (S3 endpoint: system property "thyng.server.url"); before that
// getConfiguration() and getCredentialsProvider() return null.
package com.amazonaws.mobile.client;

import android.content.Context;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.mobile.config.AWSConfiguration;

public class AWSMobileClient {

    private static AWSMobileClient instance;

    private AWSConfiguration configuration;
    private AWSCredentialsProvider credentialsProvider;

    private AWSMobileClient() {}

    public static synchronized AWSMobileClient getInstance() {
        if (instance == null) {
            instance = new AWSMobileClient();
        }
        return instance;
    }

    public InitializeBuilder initialize(Context context) {
        return new InitializeBuilder(context);
    }

    public synchronized AWSConfiguration getConfiguration() {
        return configuration;
    }

    public synchronized AWSCredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }

    private synchronized void completeInitialize(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        configuration = new AWSConfiguration();
        if (credentialsProvider == null) {
            // This provider holds no credentials; the SDK's sign-in fetches real Cognito ones.
            credentialsProvider = new AWSCredentialsProvider() {};
        }
    }

    public class InitializeBuilder {
        private final Context context;

        InitializeBuilder(Context context) {
            this.context = context;
        }

        public void execute() {
            completeInitialize(context);
        }
    }
}
