package com.obsatro.commons.test.tagging;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Tag and track tests. The test TC number and User Story / requirement / bug report number
 * url reference(s) can be added with this annotation.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TestIdUserStory {
    /**
     * The test TC number and User Story / requirement / bug report number url reference(s).
     *
     * @return The test TC number and User Story / requirement / bug report number url reference(s).
     */
    String value();
}
