// Stand-in for the AWS SDK's AWSCredentialsProvider (com.amazonaws.auth): the credentials source
// handed from AWSMobileClient to AmazonS3Client. The local file store needs no signing, so the
// stand-in is only the token that a sign-in took place.
package com.amazonaws.auth;

/**
 * Has no getCredentials or refresh, unlike the SDK's interface.
 */
public interface AWSCredentialsProvider {
}
