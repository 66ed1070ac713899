package java.mixins.fusionreactor.api.jersey;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * Jakarta twin of OutboundMessageContext, gated by the same key.
 */
@ClassMatcher(	
	value = "org/glassfish/jersey/message/internal/OutboundMessageContext",
	systemKey = "jersey.interposers.enabled",
	interfaceType = OutboundMessageContextJakarta.$fr$IOutboundMessageContext.class
)
public class OutboundMessageContextJakarta {
	
	public OutboundMessageContextJakarta.Proxy$1 getMediaType() {
		return null;
	}

	@MixinMethod(
		mappings = {
			@Mapping(oldName="java/mixins/fusionreactor/api/jersey/OutboundMessageContextJakarta$Proxy$1", newName="jakarta/ws/rs/core/MediaType"),
		}
	)
	public Object $fr$getMediaTypeJakarta() {
		return getMediaType();
	}

	// dummy inner class.  need to have the declaration complete, but we can't import the
	// jakarta.ws.rs.* packaged classes.  this allows us to drop the full declaration
	// "org.glassfish.jersey.message.internal.OutboundMessageContext.getMediaType()jakarta.ws.rs.core.MediaType"
	// in the method-descriptor for the agent.
	private class Proxy$1 {};

	public interface $fr$IOutboundMessageContext {
		public Object $fr$getMediaTypeJakarta();
	}
}
