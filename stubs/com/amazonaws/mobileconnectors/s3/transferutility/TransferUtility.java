// Stand-in for the AWS SDK's TransferUtility (com.amazonaws.mobileconnectors.s3.transferutility):
// upload(bucket, key, file, acl) sends the file with an HTTP PUT to
// <S3 endpoint>/<bucket>/<key> on a background thread, where the endpoint is the configuration's
// (system property "thyng.server.url", this machine's file store), and reports IN_PROGRESS,
// progress, then COMPLETED, or an error and FAILED, through the TransferObserver on the main
// thread. Without an endpoint, a signed-in client or a readable file the transfer fails.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;

import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class TransferUtility {

    private static final AtomicInteger nextTransferId = new AtomicInteger(1);
    private static final ExecutorService transferExecutor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "TransferUtility");
        thread.setDaemon(true);
        return thread;
    });

    private final AWSConfiguration configuration;
    private final AmazonS3Client s3Client;

    private TransferUtility(AWSConfiguration configuration, AmazonS3Client s3Client) {
        this.configuration = configuration;
        this.s3Client = s3Client;
    }

    public static Builder builder() {
        return new Builder();
    }

    public TransferObserver upload(final String bucket, final String key, final File file, final CannedAccessControlList acl) {
        if (bucket == null || key == null || file == null) {
            throw new IllegalArgumentException("Bucket, key and file are required for an upload");
        }
        // Transfers here live only in memory and their ids count up from 1 for each load of the
        // class, unlike the SDK's TransferUtility, which records its transfers in a local
        // database.
        final TransferObserver observer = new TransferObserver(nextTransferId.getAndIncrement());
        transferExecutor.execute(() -> runUpload(observer, bucket, key, file, acl));
        return observer;
    }

    private void runUpload(TransferObserver observer, String bucket, String key, File file, CannedAccessControlList acl) {
        observer.postState(TransferState.IN_PROGRESS);
        try {
            String endpoint = configuration.getS3Endpoint();
            if (endpoint == null || endpoint.trim().isEmpty()) {
                throw new IOException("No S3 endpoint configured");
            }
            if (s3Client.getCredentialsProvider() == null) {
                throw new IOException("Unable to upload: the S3 client has no credentials (not signed in)");
            }
            if (!file.isFile()) {
                throw new IOException("File to upload does not exist: " + file);
            }

            String base = endpoint.trim();
            while (base.endsWith("/")) {
                base = base.substring(0, base.length() - 1);
            }
            URL url = new URL(base + "/" + encodePath(bucket) + "/" + encodePath(key));
            long total = file.length();

            // The SDK's TransferUtility sends uploads through the AmazonS3 client as signed S3
            // requests; this stub only checks that the client has a credentials provider, then
            // sends a plain unsigned PUT to endpoint/bucket/key, where the endpoint comes from the
            // configuration.
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setRequestMethod("PUT");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(total);
                String contentType = URLConnection.guessContentTypeFromName(file.getName());
                connection.setRequestProperty("Content-Type", contentType != null ? contentType : "application/octet-stream");
                if (acl != null) {
                    connection.setRequestProperty("x-amz-acl", acl.toString());
                }

                long sent = 0;
                observer.postProgress(0, total);
                try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        sent += read;
                        observer.postProgress(sent, total);
                    }
                }

                int status = connection.getResponseCode();
                if (status / 100 != 2) {
                    throw new IOException("Upload of " + bucket + "/" + key + " failed: HTTP " + status);
                }
            } finally {
                connection.disconnect();
            }
            observer.postState(TransferState.COMPLETED);
        } catch (Exception e) {
            observer.postError(e);
            observer.postState(TransferState.FAILED);
        }
    }

    private static String encodePath(String path) throws IOException {
        StringBuilder encoded = new StringBuilder();
        String[] segments = path.split("/", -1);
        for (int i = 0; i < segments.length; i++) {
            if (i > 0) {
                encoded.append('/');
            }
            encoded.append(URLEncoder.encode(segments[i], "UTF-8").replace("+", "%20"));
        }
        return encoded.toString();
    }

    public static class Builder {
        private Context context;
        private AWSConfiguration configuration;
        private AmazonS3Client s3Client;

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder awsConfiguration(AWSConfiguration configuration) {
            this.configuration = configuration;
            return this;
        }

        public Builder s3Client(AmazonS3Client s3Client) {
            this.s3Client = s3Client;
            return this;
        }

        public TransferUtility build() {
            if (context == null) {
                throw new IllegalArgumentException("Context is required, set it with .context(applicationContext)");
            }
            if (configuration == null) {
                throw new IllegalArgumentException("AWSConfiguration is required, initialize AWSMobileClient first");
            }
            if (s3Client == null) {
                throw new IllegalArgumentException("AmazonS3 client is required");
            }
            return new TransferUtility(configuration, s3Client);
        }
    }
}
