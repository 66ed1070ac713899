package java.mixins.fusionreactor.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a template method copied into the target class, with its type names rewritten by the
 * mappings.
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface MixinMethod {
	// Left empty when the method refers to no Proxy type and needs no renaming.
	Mapping[] mappings() default {};
}
