package com.obsatro.commons.test.tagging;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation which can be added to a application type to prevent
 * test-tags checks of that class.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface SkipTestTagsCheck {
}
