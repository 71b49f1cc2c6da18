// Stand-in for JSoap's @JSoapClass (pt.joaocruz04.lib.annotations): the XML namespace of a SOAP
// request or result class. Kept at run time for the app's SOAP transport (ThyngSOAPManager).
package pt.joaocruz04.lib.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JSoapClass {
    String namespace();
}
