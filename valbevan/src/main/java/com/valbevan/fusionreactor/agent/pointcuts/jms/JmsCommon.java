package com.valbevan.fusionreactor.agent.pointcuts.jms;

import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.toolkit.AccessExpirationMap;

import java.lang.reflect.Method;
import java.mixins.fusionreactor.api.jms.IFRJmsMessage;
import java.util.Set;

/**
 * What the JMS pointcuts share: the javax.jms names they match and the wrapping of received
 * messages into {@link IFRJmsMessage}, which reads the JMS message by reflection.
 */
public class JmsCommon {

    /**
     * Slash-separated internal names, the form used by class readers and method descriptors.
     */
    public static final String MESSAGE_CLASS_NAME = "javax/jms/Message";

    public static final String MESSAGE_CONSUMER_CLASS_NAME = "javax/jms/MessageConsumer";

    /**
     * Whether the conversation (correlation) id and message id are recorded too.
     */
    public static boolean SET_EXTRA_ATTRIBUTES = true;

    /**
     * The JMS interface of each destination class ("javax.jms.Queue" or "javax.jms.Topic"), created
     * when the first consumer method is instrumented.
     */
    static volatile AccessExpirationMap<Class<?>, Class<?>> messageDecoratorConstructors;

    /**
     * The packages of the JMS providers whose consumers are instrumented, like the other client
     * pointcuts' lists; replaced by the fr.pointcut.jms.packages property (comma-separated).
     */
    private static final Set<String> PACKAGES = PointCutUtil.makeDefaultSetOrFromProperty("fr.pointcut.jms.packages",
            "org/apache/activemq/", "org/apache/qpid/", "org/hornetq/", "com/ibm/mq/", "com/ibm/msg/client/", "com/sun/messaging/",
            "weblogic/jms/", "com/tibco/tibjms/");

    /**
     * Whether the class is in one of the provider packages, so that only their classes have their
     * hierarchy read.
     */
    public static boolean matchesPackages(String className) {
        // Names are in slash form, e.g. "org/apache/activemq/ActiveMQMessageConsumer". The
        // trailing "/" in each prefix stops "org/apache/activemqx" from matching.
        return PointCutUtil.startsWith(PACKAGES, className);
    }

    /**
     * Called from instrumented receive methods with the received message.
     *
     * @return the message as an IFRJmsMessage, or null for no message
     */
    public static Object wrapArg(Object returned, Object unused, String subFlavour) {
        // The second and third arguments are ignored. The decorator holds the message and reads it
        // afresh on every call.
        return returned == null ? null : new Decorator(returned);
    }

    /**
     * @return "javax.jms.Queue" or "javax.jms.Topic" when the destination implements it, else null
     */
    private static Class<?> destinationType(Object destination) {
        // The volatile field is read once, so the null check and the use see the same map. Until
        // the first consumer method matches, the map is null and every call searches the
        // hierarchy.
        AccessExpirationMap<Class<?>, Class<?>> cache = messageDecoratorConstructors;
        Class<?> type = cache == null ? null : cache.get(destination.getClass());
        if (type == null) {
            type = findInterface(destination.getClass(), "javax.jms.Queue", "javax.jms.Topic");
            // A destination that is neither Queue nor Topic is not cached, so its hierarchy is
            // searched again on each call.
            if (type != null && cache != null) {
                cache.put(destination.getClass(), type);
            }
        }
        return type;
    }

    private static Class<?> findInterface(Class<?> clazz, String... names) {
        // Walks superclasses and, recursively, the superinterfaces of each interface. The first
        // hit wins, so a directly declared interface beats one inherited through another
        // interface.
        for (Class<?> type = clazz; type != null; type = type.getSuperclass()) {
            for (Class<?> face : type.getInterfaces()) {
                for (String name : names) {
                    if (face.getName().equals(name)) {
                        return face;
                    }
                }
                Class<?> found = findInterface(face, names);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A received message read through the JMS API's public methods.
     */
    private static final class Decorator implements IFRJmsMessage {
        private final Object message;

        Decorator(Object message) {
            this.message = message;
        }

        private Object destination() {
            return call(message, "getJMSDestination");
        }

        @Override
        public String getDestinationKind() {
            Object destination = destination();
            Class<?> type = destination == null ? null : destinationType(destination);
            // Gives "queue" or "topic", the lower-cased simple name of the interface found.
            return type == null ? null : type.getSimpleName().toLowerCase();
        }

        @Override
        public String getDestinationName() {
            Object destination = destination();
            Class<?> type = destination == null ? null : destinationType(destination);
            if (type == null) {
                return null;
            }
            // Type is only ever Queue or Topic here, so anything that is not Queue uses
            // getTopicName.
            Object name = call(destination, "Queue".equals(type.getSimpleName()) ? "getQueueName" : "getTopicName");
            return name == null ? null : name.toString();
        }

        @Override
        public boolean isTemporaryDestination() {
            Object destination = destination();
            // TemporaryQueue and TemporaryTopic extend Queue and Topic. A temporary destination
            // therefore also reports kind "queue" or "topic".
            return destination != null && findInterface(destination.getClass(), "javax.jms.TemporaryQueue", "javax.jms.TemporaryTopic") != null;
        }

        @Override
        public String getConversationId() {
            return (String) call(message, "getJMSCorrelationID");
        }

        @Override
        public String getMessageId() {
            return (String) call(message, "getJMSMessageID");
        }

        @Override
        public String getStringProperty(String name) {
            return (String) call(message, "getStringProperty", new Class<?>[] {String.class}, name);
        }

        private static Object call(Object target, String name) {
            return call(target, name, new Class<?>[0]);
        }

        /**
         * Calls a public method of the JMS API on the object; null when that fails.
         */
        private static Object call(Object target, String name, Class<?>[] parameterTypes, Object... args) {
            try {
                // getMethod finds only public methods. Invoking one that is declared by a
                // non-public provider class throws IllegalAccessException, which moves on to the
                // Reflection fallback.
                Method method = target.getClass().getMethod(name, parameterTypes);
                return method.invoke(target, args);
            } catch (Exception e) {
                return Reflection.callMethod(name, parameterTypes, target, args);
            }
        }
    }
}
