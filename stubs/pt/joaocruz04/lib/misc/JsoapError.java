// Stand-in for JSoap's JsoapError (pt.joaocruz04.lib.misc): the error codes a SOAP call reports;
// the app's ThyngApiError extends it with 3 and 4.
package pt.joaocruz04.lib.misc;

public class JsoapError {

    /** The request could not be sent or the server answered with a fault. */
    public static final int NETWORK_ERROR = 0;
    /** The response could not be parsed. */
    public static final int PARSE_ERROR = 1;
    /** Any other failure, including an empty result. */
    public static final int OTHER_ERROR = 2;
}
