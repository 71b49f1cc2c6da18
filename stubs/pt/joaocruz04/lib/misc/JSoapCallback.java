// Stand-in for JSoap's JSoapCallback (pt.joaocruz04.lib.misc): what a SOAP call reports back -
// the deserialized result, or an error code (JsoapError / ThyngApiError).
package pt.joaocruz04.lib.misc;

public abstract class JSoapCallback {

    public abstract void onSuccess(Object result);

    public abstract void onError(int error);
}
