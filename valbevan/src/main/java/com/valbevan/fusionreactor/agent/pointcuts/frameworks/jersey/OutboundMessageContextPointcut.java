/*
 * Hooks getEntityStream on Jersey's OutboundMessageContext. After the method returns, the returned
 * OutputStream is passed to the management interposer factory together with the message's media
 * type. classMatches accepts only that one class and, as a side effect, records whether the
 * loading class loader can see jakarta's MediaType. finish uses that flag to read the media type
 * through either the jakarta or the javax mixin interface. Nothing is passed on when there is no
 * factory, when the returned value is not an OutputStream, or when no media type is found.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.jersey;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.io.OutputStream;
import java.management.fusionreactor.IInterposerFactory;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.jersey.OutboundMessageContext;
import java.mixins.fusionreactor.api.jersey.OutboundMessageContextJakarta;
import java.util.logging.Level;

/**
 *
 * This pointcut hooks the {@link OutboundMessageContext#getEntityStream()} and applies the interposer depending on the resource produced.
 *
 */
@SuppressWarnings("unused")
public class OutboundMessageContextPointcut extends AbstractPointCut {
    /**
     * Shared across all class loaders. Because it is combined with |=, once any loader has the
     * jakarta MediaType class, the flag stays true, even for later loaders that only have javax.
     */
    private static boolean hasJakarta = false;

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        if (!"org/glassfish/jersey/message/internal/OutboundMessageContext".equals(className)) {
            return false;
        }

        hasJakarta |= PointCutUtil.hasClasses(loader, "jakarta/ws/rs/core/MediaType");
        PointCutUtil.debugLog(Level.INFO, "OutboundMessageContextPointcut - hasJakarta=" + hasJakarta, null);

        return true;
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
        // Every method named getEntityStream matches, whatever its descriptor.
        return "getEntityStream".equals(name);
    }

    @Override
    public IAdvice getAdvice(Object[] args) {
        return new AbstractAdvice(args) {
            @Override
            public void finish(Object[] args) {
                // Checked first, so nothing is read from the message when no factory is
                // registered.
                IInterposerFactory interposerFactory = Management.getInterposerFactory();
                if (interposerFactory == null) {
                    return;
                }

                Object entityStream = PointCutUtil.getReturnedValue(args);
                // instanceof also rejects null, so a call that returned nothing is skipped.
                if (!(entityStream instanceof OutputStream)) {
                    return;
                }

                Object outboundMessageContext = PointCutUtil.getTarget(args);
                try {
                    // The flag picks the accessor. If the target does not implement the expected
                    // mixin interface, the accessor returns null and nothing is passed to the
                    // factory.
                    Object mediaType = hasJakarta
                            ? getMediaTypeJakarta(outboundMessageContext)
                            : getMediaTypeJavax(outboundMessageContext);
                    if (mediaType == null) {
                        return;
                    }
                    // The media type is passed in its toString form.
                    interposerFactory.wrapOutputStream(
                            (OutputStream) entityStream,
                            String.valueOf(mediaType));
                } catch (Throwable t) {
                    PointCutUtil.logException("Failed to process OutboundMessageContext entity", t);
                }
            }
        };
    }

    @Override
    public boolean isActive() {
        // Active unless the property jersey.interposers.enabled is set to something other than
        // true, ignoring case. For example, false or off disables it.
        return Boolean.parseBoolean(System.getProperty("jersey.interposers.enabled", "true"));
    }

    private static Object getMediaTypeJavax(Object outboundMessageContext) {
        if (!(outboundMessageContext instanceof OutboundMessageContext.$fr$IOutboundMessageContext)) {
            return null;
        }
        return ((OutboundMessageContext.$fr$IOutboundMessageContext) outboundMessageContext).$fr$getMediaTypeJavax();
    }

    private static Object getMediaTypeJakarta(Object outboundMessageContext) {
        if (!(outboundMessageContext instanceof OutboundMessageContextJakarta.$fr$IOutboundMessageContext)) {
            return null;
        }
        return ((OutboundMessageContextJakarta.$fr$IOutboundMessageContext) outboundMessageContext).$fr$getMediaTypeJakarta();
    }
}
