// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.meta;

import java.lang.annotation.*;

/**
 * Marks a getter as a setting the host shows in its settings editor.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Property {
    int order() default 0;

    boolean password() default false;

    boolean hidden() default false;

    boolean required() default false;

    double min() default Double.NaN;

    String hideExpr() default "";
}
