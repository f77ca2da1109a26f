// Stand-in for android.support.annotation.DrawableRes (Android support-annotations library): a marker for lint, no behaviour.
package android.support.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface DrawableRes {
}
