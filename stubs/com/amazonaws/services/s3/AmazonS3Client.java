// Stand-in for the AWS SDK's AmazonS3Client (com.amazonaws.services.s3): the S3 client that
// TransferUtility uploads through. It carries the caller's credentials provider; the local file
// store it talks to (see TransferUtility) needs no request signing.
package com.amazonaws.services.s3;

import com.amazonaws.auth.AWSCredentialsProvider;

public class AmazonS3Client {

    private final AWSCredentialsProvider credentialsProvider;

    public AmazonS3Client(AWSCredentialsProvider credentialsProvider) {
        this.credentialsProvider = credentialsProvider;
    }

    public AWSCredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }
}
