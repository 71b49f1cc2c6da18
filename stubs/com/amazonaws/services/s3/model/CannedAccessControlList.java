// Stand-in for the AWS SDK's CannedAccessControlList (com.amazonaws.services.s3.model): the ACL
// sent with an upload as its x-amz-acl header value.
package com.amazonaws.services.s3.model;

public enum CannedAccessControlList {
    /**
     * Only PublicRead; the SDK has Private, PublicReadWrite and more.
     */
    PublicRead("public-read");

    private final String headerValue;

    CannedAccessControlList(String headerValue) {
        this.headerValue = headerValue;
    }

    @Override
    public String toString() {
        return headerValue;
    }
}
