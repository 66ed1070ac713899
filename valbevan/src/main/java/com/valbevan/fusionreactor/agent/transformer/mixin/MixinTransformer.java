package com.valbevan.fusionreactor.agent.transformer.mixin;

import com.valbevan.fusionreactor.agent.transformer.CachingClassReader;
import com.valbevan.fusionreactor.agent.transformer.ClassLoaderAwareClassWriter;
import com.valbevan.fusionreactor.agent.transformer.ITransformer;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.TransformerUtils;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.ClassVisitor;
import com.valbevan.fusionreactor.ext.asm.ClassWriter;
import com.valbevan.fusionreactor.ext.asm.FieldVisitor;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.Type;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.mixins.fusionreactor.annotations.BridgedMethod;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.DynamicFieldGetter;
import java.mixins.fusionreactor.annotations.FieldGetter;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

/**
 * Weaves the mixin templates into the classes their {@code @ClassMatcher} names, when a class is
 * first defined (a retransformation cannot add members). A template applies to a class named in
 * its value, or to a class implementing its implementz interface within its packageRestraint,
 * unless the system property named by its systemKey is "false". A template member the class
 * already has, or an earlier template gave it, is left out.
 */
public class MixinTransformer implements ITransformer {

    /**
     * The templates, by class name.
     */
    static final String[] TEMPLATES = {
            "java.mixins.fusionreactor.api.apache.http.HttpContext",
            "java.mixins.fusionreactor.api.httpclient.HttpResponse",
            "java.mixins.fusionreactor.api.httpclient.HttpRequest",
            "java.mixins.fusionreactor.api.httpclient.HttpMessage",
            "java.mixins.fusionreactor.api.httpclient.HttpEntityEnclosingRequest",
            "java.mixins.fusionreactor.api.httpclient.AbstractHttpClient",
            "java.mixins.fusionreactor.api.httpclient.InternalHttpClient",
            "java.mixins.fusionreactor.api.jersey.ContainerRequest",
            "java.mixins.fusionreactor.api.jersey.ContainerRequestJakarta",
            "java.mixins.fusionreactor.api.jersey.OutboundMessageContext",
            "java.mixins.fusionreactor.api.jersey.OutboundMessageContextJakarta",
            "java.mixins.fusionreactor.api.kafka.ConsumerRecord",
            "java.mixins.fusionreactor.api.kafka.ConsumerRecords",
            "java.mixins.fusionreactor.api.kafka.KafkaConsumer",
            "java.mixins.fusionreactor.api.kafka.KafkaConsumerMetadata",
            "java.mixins.fusionreactor.api.kafka.KafkaMetadata",
            "java.mixins.fusionreactor.api.lucee.LuceeHTTPMixin",
            "java.mixins.fusionreactor.api.lucee.LuceeModernAppListenerExceptionMixin",
            "java.mixins.fusionreactor.api.lucee.LuceePageExceptionImplMixin",
            "java.mixins.fusionreactor.api.lucee.LuceePageSourceImplMixin",
            "java.mixins.fusionreactor.api.coldfusion.InMemoryMonitoringServiceImplMixin",
    };

    /**
     * Filled once by the constructor, in template order. That order decides clashes:
     * findInvalidMembers lets the first template that adds a member name keep it, and drops the
     * same member from later templates.
     */
    private final List<Mixin> mixins = new ArrayList<>();

    public MixinTransformer() {
        this(TEMPLATES);
    }

    MixinTransformer(String... templates) {
        for (String template : templates) {
            try {
                Class<?> clazz = Class.forName(template);
                ClassMatcher matcher = clazz.getAnnotation(ClassMatcher.class);
                // An empty systemKey means always on. Otherwise only the value "false", in any
                // case, turns the template off, and an unset property keeps it on.
                if (matcher != null && (matcher.systemKey().isEmpty() || !"false".equalsIgnoreCase(System.getProperty(matcher.systemKey())))) {
                    mixins.add(new Mixin(clazz));
                }
            } catch (Throwable t) {
                FusionLoggerServiceHook.getLogger().log("pointcuts", Level.WARNING, "Cannot load mixin " + template, t);
            }
        }
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
                            byte[] classfileBuffer) {
        // A non-null classBeingRedefined means a redefinition or retransformation, which may not
        // add fields, methods or interfaces. Returning null leaves the class bytes unchanged.
        if (className == null || classBeingRedefined != null || TransformerUtils.isExcludedClassloader(loader)) {
            return null;
        }
        try {
            List<Mixin> candidates = new ArrayList<>();
            for (Mixin mixin : mixins) {
                ClassMatcher matcher = mixin.clazz.getAnnotation(ClassMatcher.class);
                // This cheap first pass looks only at the name. The agent passes className in
                // internal form with slashes, so value entries and packageRestraint must use that
                // form too. An empty packageRestraint lets every class through to the interface
                // check.
                if (Arrays.asList(matcher.value()).contains(className)
                        || (!matcher.implementz().isEmpty() && className.startsWith(matcher.packageRestraint()))) {
                    candidates.add(mixin);
                }
            }
            if (candidates.isEmpty()) {
                return null;
            }
            ClassReader classReader = new CachingClassReader(classfileBuffer);
            // Interfaces are never woven: the added fields are non-static, and an interface may
            // not declare those.
            if ((classReader.getAccess() & Opcodes.ACC_INTERFACE) != 0) {
                return null;
            }
            List<Mixin> matched = new ArrayList<>();
            for (Mixin mixin : candidates) {
                ClassMatcher matcher = mixin.clazz.getAnnotation(ClassMatcher.class);
                // The full interface check needs the parsed class and the loader, so it runs only
                // on the candidates left after the name filter.
                if (Arrays.asList(matcher.value()).contains(className) || PointCutUtil.implementsInterface(classReader, matcher.implementz(), loader)) {
                    matched.add(mixin);
                }
            }
            if (matched.isEmpty()) {
                return null;
            }
            if (FusionLoggerServiceHook.FR_DEBUG) {
                FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST, String.format("Applying mixins %s to class %s.", matched, className));
            }

            Set<Method> invalidMethods = new HashSet<>();
            Set<Field> invalidFields = new HashSet<>();
            findInvalidMembers(classReader, matched, invalidMethods, invalidFields);

            // Bytes 6 and 7 of a class file hold its major version, after the 4-byte magic number
            // and the 2-byte minor version. Example: 52 for a Java 8 class.
            int majorVersion = classReader.readUnsignedShort(6);
            boolean computeFrames = TransformerUtils.COMPUTE_FRAMES || majorVersion >= TransformerUtils.COMPUTE_ON_CLASS_VERSION;
            ClassWriter classWriter = new ClassLoaderAwareClassWriter(computeFrames ? ClassWriter.COMPUTE_FRAMES : ClassWriter.COMPUTE_MAXS, loader);
            // The reader mode and the adaptor's expanded flag both follow
            // TransformerUtils.COMPUTE_FRAMES, not computeFrames. So the adaptor writes F_NEW
            // frames exactly when the reader expands the class's own frames.
            classReader.accept(new MultiMixinAdaptor(TransformerUtils.COMPUTE_FRAMES, classWriter, className, matched, invalidMethods, invalidFields),
                    TransformerUtils.COMPUTE_FRAMES ? ClassReader.EXPAND_FRAMES : ClassReader.SKIP_FRAMES);
            byte[] bytes = classWriter.toByteArray();
            TransformerUtils.saveClass(null, className, bytes);
            return bytes;
        } catch (Throwable t) {
            PointCutUtil.debugLogException(t);
            return null;
        }
    }

    /**
     * Collects the template fields and generated methods whose name (and, for a method, descriptor)
     * the class or an earlier template already has: adding them again would make the class invalid.
     */
    private static void findInvalidMembers(ClassReader classReader, List<Mixin> mixins, Set<Method> invalidMethods, Set<Field> invalidFields) {
        Set<String> fields = new HashSet<>();
        Set<String> methods = new HashSet<>();
        // Only member headers are needed here, so code, debug info and frames are skipped.
        classReader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
                fields.add(name);
                return null;
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                methods.add(name + desc);
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);

        // MethodReplacer methods are not counted. They share a name and descriptor with the class
        // method on purpose, and visitMethod renames that original. Fields clash on name alone,
        // whatever their type. Methods clash on name plus the template's own unmapped descriptor.
        for (Mixin mixin : mixins) {
            for (Field field : mixin.clazz.getDeclaredFields()) {
                if (field.getAnnotation(FieldMixin.class) != null && !fields.add(field.getName())) {
                    invalidFields.add(field);
                }
            }
            for (Method method : mixin.clazz.getDeclaredMethods()) {
                if (MixinUtils.count(method.getAnnotation(FieldGetter.class), method.getAnnotation(DynamicFieldGetter.class),
                        method.getAnnotation(BridgedMethod.class), method.getAnnotation(MixinMethod.class)) > 0
                        && !methods.add(method.getName() + Type.getMethodDescriptor(method))) {
                    invalidMethods.add(method);
                }
            }
        }
    }

    @Override
    public boolean isActive() {
        return MixinUtils.MIXIN_ENABLED;
    }
}
