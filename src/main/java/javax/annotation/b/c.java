package javax.annotation.b;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Applies only to annotation types. With no Retention it defaults to CLASS, so reflection cannot
 * see it.
 */
@Documented
@Target(ElementType.ANNOTATION_TYPE)
public @interface c {
}
