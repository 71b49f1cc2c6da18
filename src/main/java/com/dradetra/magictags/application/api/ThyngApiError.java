/*
 * Adds error codes 3 and 4 on top of JsoapError for unexpected SOAP results.
 */
package com.dradetra.magictags.application.api;

import pt.joaocruz04.lib.misc.JsoapError;

public class ThyngApiError extends JsoapError {
    /**
     * Constants:
     */

    public static final int RESPONSE_TYPE_MATCH_ERROR = 3;
    public static final int UNKNOWN_ERROR = 4;

}
