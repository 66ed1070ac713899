/*
 * Runtime-retained method annotation with a required string value and a shouldBox flag that
 * defaults to false, readable through reflection.
 */
package java.mixins.fusionreactor.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface DynamicFieldGetter {
	String value();
	boolean shouldBox() default false;
}
