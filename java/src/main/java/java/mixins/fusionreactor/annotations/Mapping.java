package java.mixins.fusionreactor.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Rewrites one internal class name (oldName, usually a template's Proxy type) to the target's
 * (newName) in a copied method.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Mapping {
	/**
	 * Slash-separated internal names, with $ before nested types, as in AbstractHttpClient's
	 * mapping.
	 */
	String oldName();
	String newName();
}
