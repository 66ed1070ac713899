/*
 * Links Lucee's PageSourceImpl to an interface exposing its own `getDisplayPath`, so callers can
 * read the display path through that interface.
 */
package java.mixins.fusionreactor.api.lucee;

import java.mixins.fusionreactor.annotations.ClassMatcher;

@ClassMatcher(value = "lucee/runtime/PageSourceImpl", interfaceType = LuceePageSourceImplMixin.IFRLuceePageSourceImpl.class, systemKey = "fr.mixin.lucee.page")
public class LuceePageSourceImplMixin {
	public interface IFRLuceePageSourceImpl {
		String getDisplayPath();
	}
}
