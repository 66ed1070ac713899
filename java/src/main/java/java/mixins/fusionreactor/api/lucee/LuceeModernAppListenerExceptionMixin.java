/*
 * Adds `$fr$recordLuceeStackTrace` to Lucee's ModernAppListenerException. It fetches the wrapped
 * exception through the target's own `getPageException`, and when that object also has the
 * page-exception mixin, it asks it to process its tag context. The two Proxy$ classes give the
 * code compile-time types, and the mappings rename them to Lucee's PageException types.
 */
package java.mixins.fusionreactor.api.lucee;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.mixins.fusionreactor.api.MixinUtils;

@ClassMatcher(value = "lucee/runtime/listener/ModernAppListenerException", interfaceType = LuceeModernAppListenerExceptionMixin.IFRLuceeModernAppListenerException.class, systemKey = "fr.mixin.lucee.page")
public class LuceeModernAppListenerExceptionMixin {

	@MixinMethod(mappings = {
			@Mapping(oldName = "java/mixins/fusionreactor/api/lucee/LuceeModernAppListenerExceptionMixin$Proxy$PageException", newName = "lucee/runtime/exp/PageException"),
			@Mapping(oldName = "java/mixins/fusionreactor/api/lucee/LuceeModernAppListenerExceptionMixin$Proxy$PageExceptionImpl", newName = "lucee/runtime/exp/PageExceptionImpl") })
	public void $fr$recordLuceeStackTrace() {
		// Any Throwable is caught and only debug-logged, so a failure here never escapes into the
		// target's exception handling.
		try {
			final Proxy$PageException pageException = getPageException();
			// instanceof is false for null, so a missing page exception simply skips processing.
			if (pageException instanceof LuceePageExceptionImplMixin.IFRPageExceptionImpl) {
				((LuceePageExceptionImplMixin.IFRPageExceptionImpl) pageException).$fr$processTagContext();
			}
		} catch (final Throwable e) {
			MixinUtils.debugLogError("Error recording Lucee stack trace", e);
		}
	}

	// Placeholder; the target class provides the real method.
	public Proxy$PageException getPageException() {
		return null;
	}

	/**
	 * Also declares the target's `getRootCause`, so one interface reaches both the original method
	 * and the added one.
	 */
	public interface IFRLuceeModernAppListenerException {
		public Throwable getRootCause();

		void $fr$recordLuceeStackTrace();
	}

	public abstract class Proxy$PageException {
	}

	/**
	 * Mirrors Lucee's hierarchy, so after renaming, PageExceptionImpl stays assignable to
	 * PageException.
	 */
	public abstract class Proxy$PageExceptionImpl extends Proxy$PageException {

	}
}
