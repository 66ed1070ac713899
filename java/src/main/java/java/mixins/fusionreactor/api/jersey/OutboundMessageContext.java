package java.mixins.fusionreactor.api.jersey;

import java.io.OutputStream;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * Applied only when the jersey.interposers.enabled key allows it; adds a javax MediaType accessor.
 */
@ClassMatcher(	
	value = "org/glassfish/jersey/message/internal/OutboundMessageContext",
	systemKey = "jersey.interposers.enabled",
	interfaceType = OutboundMessageContext.$fr$IOutboundMessageContext.class
)
public class OutboundMessageContext {
	
	/**
	 * Not a mixin method, so it only exists here as a placeholder.
	 */
	public OutputStream $fr$getEntityStream() {
		return null;
	}

	public OutboundMessageContext.Proxy$1 getMediaType() {
		return null;
	}

	@MixinMethod(
		mappings = {
			@Mapping(oldName="java/mixins/fusionreactor/api/jersey/OutboundMessageContext$Proxy$1", newName="javax/ws/rs/core/MediaType"),
		}
	)
	public Object $fr$getMediaTypeJavax() {
		return getMediaType();
	}

	// dummy inner class.  need to have the declaration complete, but we can't import the
	// javax.ws.rs.* packaged classes.  this allows us to drop the full declaration
	// "org.glassfish.jersey.message.internal.OutboundMessageContext.getMediaType()javax.ws.rs.core.MediaType"
	// in the method-descriptor for the agent.
	private class Proxy$1 {};

	public interface $fr$IOutboundMessageContext {
		public Object $fr$getMediaTypeJavax();
	}
}
