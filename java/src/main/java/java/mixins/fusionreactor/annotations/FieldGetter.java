package java.mixins.fusionreactor.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an abstract method implemented as a read of the named field of the target class; fieldType
 * gives the field's internal type name when it differs from the return type.
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface FieldGetter {
	String value();
	// Empty means the field's type is the getter's return type.
	String fieldType() default "";
}
