// Stand-in for JSoap's @JSoapResField (pt.joaocruz04.lib.annotations): a result field, read from
// the response element called name. Kept at run time for ThyngSOAPManager.
package pt.joaocruz04.lib.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JSoapResField {
    String name();
}
