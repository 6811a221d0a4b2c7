/*
 * Runtime-retained method annotation holding one optional string, empty by default, readable by
 * reflection.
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
public @interface RequestErrorHandleMethod {
    String value() default "";
}
