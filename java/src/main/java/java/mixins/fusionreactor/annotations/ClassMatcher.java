package java.mixins.fusionreactor.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a mixin template and names the classes it is merged into: by internal name (value), or by
 * an implemented interface (implementz) within a package prefix (packageRestraint). The merged
 * class implements interfaceType; when it is left at ClassMatcher.class, the template itself.
 * systemKey names the switch that enables the template.
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ClassMatcher {
	// Internal names with slashes, as in "coldfusion/monitor/InMemoryMonitoringServiceImpl".
	String[] value() default {};
	String implementz() default "";
	String packageRestraint() default "";
	// ClassMatcher.class marks "unset", because an annotation default cannot be null.
	Class<?> interfaceType() default ClassMatcher.class;
	String systemKey() default "";
}
