package java.mixins.fusionreactor.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method implemented as a call to the named method of the target class; description gives
 * that method's descriptor when it differs from this one.
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface BridgedMethod {
	// Name of the target method to call; an empty description means the method's own descriptor is
	// used.
	String value();
	String description() default "";
}
