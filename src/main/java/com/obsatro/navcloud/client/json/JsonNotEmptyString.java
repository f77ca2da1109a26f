package com.obsatro.navcloud.client.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates that annotated String fields should not be written to JSON objects if
 * the string value is empty. This should only be used for fields where there is
 * no semantic difference between an empty String and a {@code null}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JsonNotEmptyString {
}
