package java.mixins.fusionreactor.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a template method that replaces the target's method of the same name and descriptor; the
 * original is kept under newMethodName, "$fr$" plus its name when empty.
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface MethodReplacer {
	// Empty gives "$fr$" plus the name, so a replaced execute is kept as "$fr$execute".
	String newMethodName() default "";
	Mapping[] mappings() default {};
}
