// Stand-in for Branch's BranchError (io.branch.referral): why the stand-in Branch could not hand
// over link parameters.
package io.branch.referral;

/**
 * Holds only a message; Branch's class also carries an error code (getErrorCode).
 */
public class BranchError {

    private final String message;

    BranchError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
