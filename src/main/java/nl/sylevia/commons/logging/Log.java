package nl.sylevia.commons.logging;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Annotation for getting tag for enclosing Class, used by {@link Logger}. Use like this:
 * <code>@Log(tag="MYTAG") public class Foo { ... }</code> */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Log {
    /** tag to use for logging. */
    String tag();
}
