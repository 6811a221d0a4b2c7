/*
 * Runtime-retained method annotation whose value names a request path or URL. MainActivity tags
 * its server-reply handlers with it.
 */
package des.qunar.com.campusbd.annotition;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RequestHandleMethod {
    String value() default "";
}
