// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.meta;

import java.lang.annotation.*;

/**
 * Marks a settings field kept with the secrets instead of in the settings file.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SecureProperty {
}
