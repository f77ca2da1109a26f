package nl.sylevia.commons.service.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Producing the specific field in a service. Provides access to the field by the framework.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Produces {
    /**
     * The startup priority.
     * @return The startup priority for this instance.
     */
    int priority() default 10;
}
