// Stand-in for JSoap's @JSoapReqField (pt.joaocruz04.lib.annotations): a request field, sent as
// the element fieldName, in ascending order. Kept at run time for ThyngSOAPManager.
package pt.joaocruz04.lib.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JSoapReqField {
    int order();

    String fieldName();
}
