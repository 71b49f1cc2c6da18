// Stand-in for the AWS SDK's AWSConfiguration (com.amazonaws.mobile.config): the configuration
// that AWSMobileClient hands to TransferUtility. Its S3 endpoint is this machine's file store,
// named by the system property "thyng.server.url" (read when a transfer asks for it).
package com.amazonaws.mobile.config;

public class AWSConfiguration {

    public static final String ENDPOINT_PROPERTY = "thyng.server.url";

    /** The S3 endpoint (scheme, host and port), or null when the property is not set. */
    public String getS3Endpoint() {
        // Taken from a system property; the SDK reads awsconfiguration.json instead.
        return System.getProperty(ENDPOINT_PROPERTY);
    }
}
