package com.valbevan.fusionreactor.agent.transformer.mixin;

import com.valbevan.fusionreactor.agent.transformer.CachingClassReader;
import com.valbevan.fusionreactor.agent.utils.TransformerUtils;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.ClassVisitor;
import com.valbevan.fusionreactor.ext.asm.ClassWriter;
import com.valbevan.fusionreactor.ext.asm.FieldVisitor;
import com.valbevan.fusionreactor.ext.asm.Label;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.Type;
import com.valbevan.fusionreactor.ext.asm.commons.Remapper;
import com.valbevan.fusionreactor.ext.asm.commons.SimpleRemapper;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;
import com.valbevan.fusionreactor.ext.asm.tree.MethodNode;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.mixins.fusionreactor.annotations.BridgedMethod;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.DynamicFieldGetter;
import java.mixins.fusionreactor.annotations.FieldGetter;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * This class will visit a target class and apply changes supplied by the values of the {@link Mixin}.
 */
class MixinAdaptor extends ClassVisitor {

    /**
     * The {@link ClassWriter} in use by this adaptor
     */
    private final ClassWriter classWriter;
    /**
     * The mixin {@link Class} to apply against the target class
     */
    private final Class mixinClazz;
    /**
     * The name of the target class being modified by the mixin
     */
    private final String classBeingModified;
    /**
     * The Mixin being applied to the target class
     */
    private final ClassNode classNode;
    /**
     * Map that will collect the remapped methods in this mixin based on the {@link MethodReplacer}
     */
    private final Map<String, String> remappedMethodNames = new HashMap<>();
    /**
     * Map that will collect the descriptors of the target class fields named by the {@link DynamicFieldGetter}
     */
    private final Map<String, String> fieldDescriptors = new HashMap<>();
    /**
     * Set that will collect the field names in this mixin based on the {@link DynamicFieldGetter}
     */
    private final Set<String> fieldNames = new HashSet<>();
    private final boolean expanded;

    MixinAdaptor(final boolean expanded, final ClassWriter classWriter, final Mixin mixin, final String classBeingModified) throws IOException {
        super(Opcodes.ASM9, classWriter);

        this.expanded = expanded;
        this.classWriter = classWriter;
        this.mixinClazz = mixin.clazz;
        this.classBeingModified = classBeingModified;
        CachingClassReader cachingClassReader = new CachingClassReader(mixin.stream.getStream());
        this.classNode = new ClassNode();
        // skip the mixin's stack frames when frames are computed, otherwise expand them so the
        // copied methods keep theirs
        final int flags = TransformerUtils.COMPUTE_FRAMES ? ClassReader.SKIP_FRAMES : ClassReader.EXPAND_FRAMES;
        cachingClassReader.accept(this.classNode, flags);

        final Method[] declaredMethods = mixinClazz.getDeclaredMethods();
        for (final Method declaredMethod : declaredMethods) {
            final MethodReplacer annotation = declaredMethod.getAnnotation(MethodReplacer.class);
            final DynamicFieldGetter dynamicFieldGetterAnnotation = declaredMethod.getAnnotation(DynamicFieldGetter.class);
            if (annotation != null) {
                final String newName = determineNewMethodName(declaredMethod.getName(), annotation.newMethodName());
                // Key is the mixin method name plus its descriptor after mappings, e.g. "foo" with
                // mapping "Lmixin/A;"→"Ltarget/B;" on "(Lmixin/A;)V" gives "foo(Ltarget/B;)V",
                // matching the name+desc seen in the target class.
                this.remappedMethodNames.put(declaredMethod.getName() + determineNewMethodDescription(Type.getMethodDescriptor(declaredMethod), annotation.mappings()), newName);
            }
            else if (dynamicFieldGetterAnnotation != null) {
                // Only names are known here; the field descriptors are filled in by visitField
                // while the target class is read, and are consumed in visitEnd.
                this.fieldNames.add(dynamicFieldGetterAnnotation.value());
            }
        }
    }

    /**
     * Replace the exceptions declared in {@code exceptions} with new values determined by the given {@code mappings}
     *
     * @param exceptions the original exceptions to search and replace
     * @param mappings   the {@link Mapping mappings} used to change the old exceptions declared in {@code exceptions}
     * @return the {@code exceptions}, updated with all usages of the {@code mappings}' {@link Mapping#oldName()}}s
     * replaced with {@link Mapping#newName()}
     */
    static String[] determineNewExceptions(final String[] exceptions, final Mapping[] mappings) {
        // Each entry is changed in place, so the caller's array is changed too.
        for (int i = 0; i < exceptions.length; i++) {
            final String exception = exceptions[i];
            for (Mapping mapping : mappings) {
                if (mapping.oldName().equals(exception)) {
                    exceptions[i] = mapping.newName();
                }
            }
        }
        return exceptions;
    }

    /**
     * Replace the method description in {@code methodDescriptor} with new values determined by the given {@code mappings}
     *
     * @param methodDescriptor the original method description to search and replace
     * @param mappings         the {@link Mapping mappings} used to change the old names in {@code methodDescriptor}
     * @return the {@code methodDescriptor}, updated with all usages of the {@code mappings}' {@link Mapping#oldName()}}s
     * replaced with {@link Mapping#newName()}
     */
    static String determineNewMethodDescription(final String methodDescriptor, final Mapping[] mappings) {
        // A null descriptor passes through, as MethodNode.signature is null for methods without
        // generics.
        if (methodDescriptor == null) return null;

        String newMethodDesc = methodDescriptor;
        for (Mapping mapping : mappings) {
            // Each occurrence is replaced once, so a new name that contains the old one is kept.
            newMethodDesc = newMethodDesc.replace(mapping.oldName(), mapping.newName());
        }
        return newMethodDesc;
    }

    /**
     * @param name          the {@link Method#getName() name} of the method being replaced
     * @param newMethodName the custom new name (as supplied in the {@link MethodReplacer} annotation)
     * @return The new name to apply to the method
     */
    static String determineNewMethodName(final String name, final String newMethodName) {
        // An empty newMethodName means a default name, e.g. "run" becomes "$fr$run".
        if (newMethodName.isEmpty()) {
            // insert frs prefix to source name
            return "$fr$" + name;
        }
        return newMethodName;
    }

    /**
     * Adapts this class to add into the implemented interfaces the interface created from the mixin.
     * This takes the interface determined by the {@link #getInterface(Class)} and appends it to the implemented interfaces of the class
     */
    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {

        // The mixin interface is always appended last, after the target's own interfaces, so their
        // order is kept.
        final int newLength = interfaces.length + 1;
        final String[] newInterfaces = new String[newLength];
        System.arraycopy(interfaces, 0, newInterfaces, 0, interfaces.length);
        final String newInterface = getInterface(mixinClazz);
        newInterfaces[newLength - 1] = newInterface;
        if (FusionLoggerServiceHook.FR_DEBUG)
            FusionLoggerServiceHook.getLogger().log("pointcuts", Level.INFO, String.format("Applying interface %s to class %s", newInterface, name));

        // Field mixins are written here, straight to the class writer, so they are added before
        // any target field or method is visited.
        checkAndRunFieldMixins();

        super.visit(version, access, name, signature, superName, newInterfaces);
    }

    /**
     * visits the field and enters the nodes descriptor if needed
     */
    @Override
    public FieldVisitor visitField(final int access, final String name, final String descriptor, final String signature, final Object value) {
        if (fieldNames.contains(name)) {
            fieldDescriptors.put(name, descriptor);
        }
        return super.visitField(access, name, descriptor, signature, value);
    }

    /**
     * Process any field mixins found in the current mixin that is being applied to the target class.
     */
    private void checkAndRunFieldMixins() {
        final Field[] declaredFields = mixinClazz.getDeclaredFields();
        for (Field declaredField : declaredFields) {

            final FieldMixin annotation = declaredField.getAnnotation(FieldMixin.class);
            if (annotation == null) {
                continue;
            }

            final Type fieldType = Type.getType(declaredField.getType());

            // Fields are added with null signature and no constant value, so they start at the
            // default value of their type.
            final FieldVisitor fieldVisitor = classWriter.visitField(
                    fieldAcc(),
                    declaredField.getName(),
                    fieldType.getDescriptor(),
                    null,
                    null);

            fieldVisitor.visitEnd();
        }
    }

    /**
     * Return the name of the interface we are going to be adding to the implemented types of the class we are adding the mixin too
     *
     * @param mixinClazz the {@link Class mixin class} to search for the annotation
     * @return the internal name of the interface type to apply
     */
    private String getInterface(final Class<?> mixinClazz) {
        final ClassMatcher annotation = mixinClazz.getAnnotation(ClassMatcher.class);
        final Class declaredClass = annotation.interfaceType();
        // ClassMatcher.class itself stands for "no interface given" in interfaceType, and the
        // mixin class is used instead.
        if (declaredClass == ClassMatcher.class) {
            // no class specified, so return mixin class
            return Type.getInternalName(mixinClazz);
        }
        else {
            return Type.getInternalName(declaredClass);
        }
    }

    /**
     * Inspect, filter out, and process any method found in the target class.
     */
    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // abstract methods are passed through unchanged
        if (isAbstract(access)) {
            return super.visitMethod(access, name, desc, signature, exceptions);
        }
        // Removing the entry marks the replaced method as found in the target;
        // checkAndRunMixinMethodReplacer later treats an entry still present as "method not in
        // class" and skips copying the replacement. Lookup is by name plus descriptor, so an
        // overload with a different descriptor is not renamed.
        final String newName = remappedMethodNames.remove(name + desc);

        // no need to rename the method
        if (newName == null) {
            return super.visitMethod(access, name, desc, signature, exceptions);
        }

        // The original body is kept under the new name and made private so only the replacement,
        // copied in visitEnd, can call it.
        return super.visitMethod(replacedMethodAcc(MixinUtils.isStatic(access)), newName, desc, signature, exceptions);
    }

    private boolean isAbstract(int access) {
        return (access & Opcodes.ACC_ABSTRACT) == Opcodes.ACC_ABSTRACT;
    }

    /**
     * End of class, add the methods declared by the mixin
     */
    @Override
    public void visitEnd() {
        final Method[] declaredMethods = mixinClazz.getDeclaredMethods();
        for (final Method declaredMethod : declaredMethods) {

            final FieldGetter fieldGetter = declaredMethod.getAnnotation(FieldGetter.class);
            final DynamicFieldGetter unknownTypeGetter = declaredMethod.getAnnotation(DynamicFieldGetter.class);
            final BridgedMethod bridgedMethod = declaredMethod.getAnnotation(BridgedMethod.class);
            final MixinMethod mixinMethod = declaredMethod.getAnnotation(MixinMethod.class);
            final MethodReplacer methodReplacer = declaredMethod.getAnnotation(MethodReplacer.class);

            // Methods with none of the supported annotations are plain mixin members and are not
            // copied.
            if (MixinUtils.count(fieldGetter, bridgedMethod, mixinMethod, methodReplacer, unknownTypeGetter) == 0) {
                // there are no annotations on this method, so we skip it
                continue;
            }

            // A method with more than one of these annotations is skipped entirely and only logged
            // at FINEST.
            if (!MixinUtils.onlyOne(fieldGetter, bridgedMethod, mixinMethod, methodReplacer, unknownTypeGetter)) {

                String msg = String.format("Mixin contains the wrong number of annotations. Method can only have one annotation! Class: %s, Method: %s", declaredMethod.getDeclaringClass(), declaredMethod);
                FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST, msg);
                // skip this method
                continue;
            }
            if (fieldGetter != null) {
                checkAndRunFieldGetter(declaredMethod, fieldGetter);
            }
            else if (unknownTypeGetter != null) {
                checkAndRunUnknownTypeGetter(declaredMethod, unknownTypeGetter);
            }
            else if (bridgedMethod != null) {
                checkAndRunBridgedMethod(declaredMethod, bridgedMethod);
            }
            else if (mixinMethod != null) {
                checkAndRunMixinMethod(declaredMethod, mixinMethod);
            }
            else if (methodReplacer != null) {
                checkAndRunMixinMethodReplacer(declaredMethod, methodReplacer);
            }
        }

        super.visitEnd();
    }

    /**
     * Handle the logic for @MethodReplacer. This will find the target method and copy it to the new class appending the remapper
     *
     * @param declaredMethod  the mixin method
     * @param methodReplacer  the {@link MethodReplacer} annotation
     */
    private void checkAndRunMixinMethodReplacer(final Method declaredMethod, final MethodReplacer methodReplacer) {
        final MethodNode methodNode = findMethodNode(declaredMethod);

        if (methodNode == null) {
            FusionLoggerServiceHook.getLogger().log("pointcuts",
                    Level.FINEST,
                    String.format("Cannot find method to replace. Method: %s, MethodReplacer: %s",
                            declaredMethod.getName(),
                            methodReplacer));
            return;
        }

        final String[] exceptions = methodNode.exceptions.toArray(new String[methodNode.exceptions.size()]);
        // A non-null result here means visitMethod never saw a matching target method, so the
        // replacement is not emitted; otherwise the original would be lost with nothing calling
        // the renamed copy. The key must be built exactly as in the constructor or the check
        // always fails.
        final String unvisitedName = remappedMethodNames.remove(declaredMethod.getName() + determineNewMethodDescription(Type.getMethodDescriptor(declaredMethod), methodReplacer.mappings()));
        if (unvisitedName != null) {
            FusionLoggerServiceHook.getLogger().log("pointcuts",
                    Level.FINEST,
                    String.format("Method: %s not in class: %s, Mixin: %s",
                            methodNode.name + methodNode.desc,
                            classBeingModified,
                            declaredMethod.getDeclaringClass()));
            return;
        }

        // use the replacer method signature as it might have been changed.
        final MethodVisitor methodVisitor = cv.visitMethod(methodAcc(MixinUtils.isStatic(methodNode.access)),
                // method name
                methodNode.name,
                // new method description
                MixinAdaptor.determineNewMethodDescription(methodNode.desc, methodReplacer.mappings()),
                // new method signature
                MixinAdaptor.determineNewMethodDescription(methodNode.signature, methodReplacer.mappings()),
                // map the exceptions described
                MixinAdaptor.determineNewExceptions(exceptions, methodReplacer.mappings()));

        // reset the labels in the method to prepare to copy over
        methodNode.instructions.resetLabels();
        final MethodRemapper methodRemapper = new MethodRemapper(
                methodVisitor,
                buildMapper(methodReplacer.mappings(),
                        // replace old name
                        classNode.name,
                        // with the new name
                        classBeingModified),
                classBeingModified,
                classNode,
                declaredMethod);
        methodNode.accept(methodRemapper);
    }

    // Handle the logic for @MixinMethod. This will find the target method and copy it to the new class appending the remapper
    private void checkAndRunMixinMethod(final Method declaredMethod, final MixinMethod mixinMethod) {
        final MethodNode methodNode = findMethodNode(declaredMethod);

        if (methodNode == null) {
            FusionLoggerServiceHook.getLogger().log("pointcuts",
                    Level.FINEST,
                    String.format("Cannot find method for mixin. Method: %s, MixinMethod: %s",
                            declaredMethod,
                            mixinMethod));
            return;
        }

        final String[] exceptions = methodNode.exceptions.toArray(new String[methodNode.exceptions.size()]);
        final MethodVisitor methodVisitor = cv.visitMethod(methodAcc(MixinUtils.isStatic(methodNode.access)), methodNode.name, methodNode.desc, methodNode.signature, exceptions);

        // reset the labels in the method to prepare to copy over
        methodNode.instructions.resetLabels();
        final MethodRemapper methodRemapper = new MethodRemapper(
                methodVisitor, buildMapper(mixinMethod.mappings(),
                // replace old name
                classNode.name,
                // with the new name
                classBeingModified),
                classBeingModified,
                classNode,
                declaredMethod);
        methodNode.accept(methodRemapper);
    }

    // @MethodReplacer constant method access
    static int replacedMethodAcc(boolean isStatic) {
        if (MixinUtils.USE_SYNTHETIC) {
            return Opcodes.ACC_PRIVATE + Opcodes.ACC_SYNTHETIC +
                    (isStatic ?
                            Opcodes.ACC_STATIC :
                            0);
        }
        else {
            return Opcodes.ACC_PRIVATE +
                    (isStatic ?
                            Opcodes.ACC_STATIC :
                            0);
        }
    }

    /**
     * constant mixin method access
     * @param isStatic if the access flags should include {@link Opcodes#ACC_STATIC}
     */
    static int methodAcc(boolean isStatic) {
        if (MixinUtils.USE_SYNTHETIC) {
            return Opcodes.ACC_PUBLIC + Opcodes.ACC_SYNTHETIC +
                    (isStatic ?
                            Opcodes.ACC_STATIC :
                            0);
        }
        else {
            return Opcodes.ACC_PUBLIC +
                    (isStatic ?
                            Opcodes.ACC_STATIC :
                            0);
        }
    }

    /**
     * constant mixin field access
     */
    static int fieldAcc() {
        if (MixinUtils.USE_SYNTHETIC) {
            return Opcodes.ACC_PUBLIC + Opcodes.ACC_VOLATILE + Opcodes.ACC_TRANSIENT + Opcodes.ACC_SYNTHETIC;
        }
        else {
            return Opcodes.ACC_PUBLIC + Opcodes.ACC_VOLATILE + Opcodes.ACC_TRANSIENT;
        }
    }

    /**
     * Build the mapper needed by the remapper to replace occurances of the old class names
     */
    private Remapper buildMapper(final Mapping[] mappings, final String name, final String classBeingModified) {
        final HashMap<String, String> classMappings = new HashMap<>();
        // put in the default mapping for this
        classMappings.put(name, classBeingModified);
        if (mappings != null) {
            for (Mapping mapping : mappings) {
                classMappings.put(mapping.oldName(), mapping.newName());
            }
        }
        return new SimpleRemapper(classMappings);
    }

    /**
     * find the {@link MethodNode} of the given method in the mixin class.
     *
     * @param declaredMethod the {@link Method} that we are looking for
     * @return the {@link MethodNode} that represents our Method, otherwise null
     */
    private MethodNode findMethodNode(final Method declaredMethod) {
        final String name = declaredMethod.getName();
        final String methodDescriptor = Type.getMethodDescriptor(declaredMethod);


        List<MethodNode> methods = classNode.methods;
        for (MethodNode method : methods) {
            final String methodName = method.name;
            final String methodDesc = method.desc;
            // The first method matching both name and descriptor wins; null when the mixin
            // bytecode has no such method.
            if (methodName.equals(name) && methodDescriptor.equals(methodDesc)) {
                return method;
            }
        }
        return null;
    }

    /**
     * Take the calls from the normal method defined in the interface, and make them call the bridged method whose name is specified in the annotation.
     * For object return types the descriptor from the annotation is used if set, the result goes into the tmp variable,
     * and is cast into the return type if it is an instance of it, otherwise null is returned.
     *
     * @param declaredMethod the {@link Method} that we are looking for
     * @param bridgedMethod  the {@link BridgedMethod} annotation
     */
    private void checkAndRunBridgedMethod(final Method declaredMethod, final BridgedMethod bridgedMethod) {
        final String methodDescriptor = Type.getMethodDescriptor(declaredMethod);
        final Type objectType = Type.getObjectType(classBeingModified);
        final String[] exceptionTypes = toTypeArray(declaredMethod.getExceptionTypes());
        final Type returnType = Type.getReturnType(declaredMethod);

        // Sorts below ARRAY are VOID and the primitives, whose result is returned with the
        // matching return opcode without a type check.
        if (returnType.getSort() < Type.ARRAY) {
            // primitive type, return directly.
            final MethodVisitor methodVisitor = classWriter.visitMethod(
                    methodAcc(false),
                    declaredMethod.getName(),
                    methodDescriptor,
                    null,
                    exceptionTypes);

            methodVisitor.visitCode();
            final Label start = new Label();
            methodVisitor.visitLabel(start);
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
            // we know this is not an interface
            methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL,
                    // caller is the current class
                    classBeingModified,
                    // value of the annotation is the new name
                    bridgedMethod.value(),
                    // descriptor of the original method
                    methodDescriptor,
                    false);

            // return the value, based on opcode for return type
            methodVisitor.visitInsn(returnType.getOpcode(Opcodes.IRETURN));
            final Label end = new Label();
            methodVisitor.visitLabel(end);
            methodVisitor.visitLocalVariable("this", objectType.toString(), null, start, end, 0);

            methodVisitor.visitMaxs(1, 1);
            methodVisitor.visitEnd();

        }
        else {
            // object type, return null if object is null, else check type and cast

            // just copy description if not set.
            String type = bridgedMethod.description();
            final String desc;
            if (type.isEmpty()) {
                desc = methodDescriptor;
            }
            else {
                desc = type;
            }

            final MethodVisitor methodVisitor = classWriter.visitMethod(
                    methodAcc(false),
                    declaredMethod.getName(),
                    methodDescriptor,
                    null,
                    exceptionTypes);

            methodVisitor.visitCode();
            final Label start = new Label();
            methodVisitor.visitLabel(start);
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
            // we know this is not an interface
            methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL,
                    // caller is the current class
                    classBeingModified,
                    // value of the annotation is the new name
                    bridgedMethod.value(),
                    // changed description, descriptor of the original method
                    desc,
                    false);
            // store to temp var
            methodVisitor.visitVarInsn(Opcodes.ASTORE, 1);

            Label tmpStored = new Label();
            methodVisitor.visitLabel(tmpStored);

            // load the temp var
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 1);

            // check type is instance of ours
            methodVisitor.visitTypeInsn(Opcodes.INSTANCEOF, returnType.getInternalName());
            Label nullCheck = new Label();
            // if it is not instance jump to the null load
            methodVisitor.visitJumpInsn(Opcodes.IFEQ, nullCheck);

            Label castStart = new Label();
            methodVisitor.visitLabel(castStart);

            // load the temp var
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 1);
            // cast it
            methodVisitor.visitTypeInsn(Opcodes.CHECKCAST, returnType.getInternalName());
            // return the cast value
            methodVisitor.visitInsn(Opcodes.ARETURN);
            // jump label if null
            methodVisitor.visitLabel(nullCheck);
            // Frame at the jump target: local 1 (tmp) holds an Object. In compressed mode this is
            // an APPEND of one local relative to the implicit initial frame, which has only
            // "this".
            methodVisitor.visitFrame(expanded ? Opcodes.F_NEW : Opcodes.F_APPEND, 1, new Object[]{"java/lang/Object"}, 0, null);
            // can only be here if we are null, so load
            methodVisitor.visitInsn(Opcodes.ACONST_NULL);
            // return null
            methodVisitor.visitInsn(Opcodes.ARETURN);

            final Label end = new Label();
            methodVisitor.visitLabel(end);
            methodVisitor.visitLocalVariable("this", objectType.toString(), null, start, end, 0);
            methodVisitor.visitLocalVariable("tmp", "Ljava/lang/Object;", null, tmpStored, end, 1);

            // The max stack and local values given here are 1 and 2; with COMPUTE_MAXS or
            // COMPUTE_FRAMES the writer recomputes them.
            methodVisitor.visitMaxs(1, 2);
            methodVisitor.visitEnd();
        }
    }

    /**
     * Take the calls for the get method and return a boxed primitive.
     *
     * @param declaredMethod the {@link Method} that we are looking for
     * @param unknownTypeGetter the annotation
     * @param fieldType the primitive {@link Type} to box
     * @param fieldDescription the primitive Java type to box in String form
     */
    private void generateBoxedPrimitiveGetter(final Method declaredMethod, final DynamicFieldGetter unknownTypeGetter, final Type fieldType, final String fieldDescription) {
        // For non-primitive sorts this falls back to java/lang/Object, which has no valueOf taking
        // that descriptor, so callers only pass primitive types.
        final String boxType = getBoxInternalName(fieldType);
        final String methodDescriptor = Type.getMethodDescriptor(declaredMethod);
        final Type objectType = Type.getObjectType(classBeingModified);

        final MethodVisitor methodVisitor = classWriter.visitMethod(methodAcc(false),
                declaredMethod.getName(),
                methodDescriptor,
                null,
                null);
        methodVisitor.visitCode();

        final Label start = new Label();
        methodVisitor.visitLabel(start);

        // push this on to the stack
        methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);

        // load the field value
        methodVisitor.visitFieldInsn(Opcodes.GETFIELD, classBeingModified, unknownTypeGetter.value(), fieldDescription);

        // call the box method and return as an object
        methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, boxType, "valueOf", "(" + fieldDescription + ")L" + boxType + ";", false);
        methodVisitor.visitInsn(Opcodes.ARETURN);

        final Label end = new Label();
        methodVisitor.visitLabel(end);
        methodVisitor.visitLocalVariable("this", objectType.toString(), null, start, end, 0);

        methodVisitor.visitMaxs(1, 1);
        methodVisitor.visitEnd();
    }


    // find the box type based on the sort
    private static String getBoxInternalName(Type primitiveType) {
        switch (primitiveType.getSort()) {
            case Type.BOOLEAN:
                return "java/lang/Boolean";
            case Type.CHAR:
                return "java/lang/Character";
            case Type.BYTE:
                return "java/lang/Byte";
            case Type.SHORT:
                return "java/lang/Short";
            case Type.INT:
                return "java/lang/Integer";
            case Type.FLOAT:
                return "java/lang/Float";
            case Type.LONG:
                return "java/lang/Long";
            case Type.DOUBLE:
                return "java/lang/Double";
            default:
                return "java/lang/Object";
        }
    }

    static String[] toTypeArray(final Class<?>[] exceptionTypes) {
        final ArrayList<String> strings = new ArrayList<>();
        for (Class<?> type : exceptionTypes) {
            strings.add(Type.getInternalName(type));
        }
        return strings.toArray(new String[strings.size()]);
    }

    /**
     * Process a getter that returns a value from the adapted class. This will get the field and DESCRIPTION
     * In order to narrow the return value. This is to match the DESCRIPTION of the getter in the interface.
     *
     * @param declaredMethod the Java {@link Method} that we are looking for
     * @param fieldGetter the {@link FieldGetter} annotation
     */
    private void checkAndRunFieldGetter(final Method declaredMethod, final FieldGetter fieldGetter) {
        final String methodDescriptor = Type.getMethodDescriptor(declaredMethod);
        final Type returnType = Type.getReturnType(declaredMethod);
        // check if we need to cast
        final String internalName = fieldGetter.fieldType();
        final Type objectType = Type.getObjectType(classBeingModified);
        final String fieldDescription;
        // An empty fieldType means the field has the same type as the getter's return.
        if (internalName.isEmpty()) {
            // the two types are the same
            fieldDescription = returnType.toString();
        }
        else {
            final Type fieldType = Type.getObjectType(internalName);
            fieldDescription = fieldType.toString();
        }
        final String returnClass;
        int sort = returnType.getSort();
        // INSTANCEOF needs an internal name for classes and a descriptor for arrays, so the two
        // sorts are handled differently.
        if (sort == Type.ARRAY) {
            returnClass = returnType.toString();
        }
        else if (sort == Type.OBJECT) {
            returnClass = returnType.getInternalName();
        }
        else {
            returnClass = returnType.getClassName();
        }
        // Here the generated getter's descriptor is the mixin's own; the field is read with
        // fieldDescription, which may differ from the return type when fieldType is set.
        if (sort < Type.ARRAY) {
            // primitive type, return directly.
            final MethodVisitor methodVisitor = classWriter.visitMethod(
                    methodAcc(false),
                    declaredMethod.getName(),
                    methodDescriptor,
                    null,
                    null);

            methodVisitor.visitCode();
            final Label start = new Label();
            methodVisitor.visitLabel(start);
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
            // load the field value
            methodVisitor.visitFieldInsn(Opcodes.GETFIELD, classBeingModified, fieldGetter.value(), fieldDescription);
            // return the value, based on opcode for return type
            methodVisitor.visitInsn(returnType.getOpcode(Opcodes.IRETURN));
            final Label end = new Label();
            methodVisitor.visitLabel(end);
            methodVisitor.visitLocalVariable("this", objectType.toString(), null, start, end, 0);

            methodVisitor.visitMaxs(1, 1);
            methodVisitor.visitEnd();

        }
        else {
            // object type, return null if object is null or not of the return type, else return it
            final MethodVisitor methodVisitor = classWriter.visitMethod(methodAcc(false),
                    declaredMethod.getName(),
                    methodDescriptor,
                    null, null);
            methodVisitor.visitCode();

            final Label start = new Label();
            methodVisitor.visitLabel(start);

            // push this on to the stack
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);

            // load the field value
            methodVisitor.visitFieldInsn(Opcodes.GETFIELD, classBeingModified, fieldGetter.value(), fieldDescription);

            // check type is instance of ours
            methodVisitor.visitTypeInsn(Opcodes.INSTANCEOF, returnClass);
            final Label nullCheck = new Label();

            // if it is not instance jump to the null load
            methodVisitor.visitJumpInsn(Opcodes.IFEQ, nullCheck);

            final Label castStart = new Label();
            methodVisitor.visitLabel(castStart);

            // The field is read a second time instead of being kept in a local, so only "this" is
            // needed as a local and the frame stays SAME.
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
            methodVisitor.visitFieldInsn(Opcodes.GETFIELD, classBeingModified, fieldGetter.value(), fieldDescription);

            // return directly as we know the type is an instance of
            methodVisitor.visitInsn(Opcodes.ARETURN);

            // jump label if null
            methodVisitor.visitLabel(nullCheck);
            // No locals were added beyond "this" and the stack is empty at the jump target, so the
            // frame is SAME; expanded mode needs a full F_NEW frame instead.
            methodVisitor.visitFrame(expanded ? Opcodes.F_NEW : Opcodes.F_SAME, 0, null, 0, null);
            // can only be here if we are null, so load
            methodVisitor.visitInsn(Opcodes.ACONST_NULL);
            // return null
            methodVisitor.visitInsn(Opcodes.ARETURN);

            final Label end = new Label();
            methodVisitor.visitLabel(end);
            methodVisitor.visitLocalVariable("this", objectType.toString(), null, start, end, 0);

            methodVisitor.visitMaxs(1, 1);
            methodVisitor.visitEnd();
        }
    }

    /**
     * Process a getter that returns a value from the adapted class and will return the type of the field based on the field descriptor.
     *
     * @param declaredMethod the Java {@link Method} that we are looking for
     * @param unknownTypeGetter the {@link DynamicFieldGetter} annotation
     */
    private void checkAndRunUnknownTypeGetter(final Method declaredMethod, final DynamicFieldGetter unknownTypeGetter) {
        // Relies on visitField having run for this field before visitEnd; if the target has no
        // such field, the getter falls back to the Object descriptor.
        final String fieldDescription = fieldDescriptors.get(unknownTypeGetter.value());

        String fieldDescriptor = (fieldDescription != null) ? fieldDescription : Type.getDescriptor(Object.class);
        // Dots are turned into slashes so a descriptor given with a dotted class name still parses
        // as an internal descriptor.
        fieldDescriptor = fieldDescriptor.replace(".", "/");
        final Type fieldType = Type.getType(fieldDescriptor);
        final String mixinDescriptor = Type.getMethodDescriptor(declaredMethod);
        // Keeps only "name" of the descriptor up to and including the empty parameter list, e.g.
        // "()Ljava/lang/Object;" becomes "()". This assumes the getter takes no parameters; with
        // parameters indexOf returns -1 and the substring starts at position 0 and ends at 1.
        final String mixinDescriptorNoReturn = mixinDescriptor.substring(0, mixinDescriptor.indexOf("()") + 2);
        final int fieldSort = fieldType.getSort();
        final String mixinDescription;
        final String returnClass;
        // Reference fields are exposed as Object so the generated method's return type does not
        // depend on the field's class.
        if (fieldSort == Type.ARRAY || fieldSort == Type.OBJECT) {
            final Type objectType = Type.getType(Object.class);
            mixinDescription = mixinDescriptorNoReturn + objectType.getDescriptor();
            returnClass = objectType.getInternalName();
        }
        else {
            // Boxed getters keep the mixin's own descriptor, so an interface declaring an Object
            // return can still read a primitive field.
            if (unknownTypeGetter.shouldBox()) {
                generateBoxedPrimitiveGetter(declaredMethod, unknownTypeGetter, fieldType, fieldDescriptor);
                return;
            }

            mixinDescription = mixinDescriptorNoReturn + fieldDescriptor;

            returnClass = fieldType.getClassName();
        }

        final Type objectType = Type.getObjectType(classBeingModified);
        final Type returnType = Type.getReturnType(mixinDescription);
        final int sort = returnType.getSort();
        // For a primitive field the generated method returns the primitive itself, so its
        // descriptor can differ from the mixin method's declared one.
        if (sort < Type.ARRAY) {
            // primitive type, return directly.
            final MethodVisitor methodVisitor = classWriter.visitMethod(
                    methodAcc(false),
                    declaredMethod.getName(),
                    mixinDescription,
                    null,
                    null);

            methodVisitor.visitCode();
            final Label start = new Label();
            methodVisitor.visitLabel(start);
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
            // load the field value
            methodVisitor.visitFieldInsn(Opcodes.GETFIELD, classBeingModified, unknownTypeGetter.value(), fieldDescriptor);
            // return the value, based on opcode for the field type
            methodVisitor.visitInsn(fieldType.getOpcode(Opcodes.IRETURN));
            final Label end = new Label();
            methodVisitor.visitLabel(end);
            methodVisitor.visitLocalVariable("this", objectType.toString(), null, start, end, 0);

            methodVisitor.visitMaxs(1, 1);
            methodVisitor.visitEnd();

        }
        else {
            // object type, return null if object is null or not of the return type, else return it
            final MethodVisitor methodVisitor = classWriter.visitMethod(methodAcc(false),
                    declaredMethod.getName(),
                    mixinDescription,
                    null, null);
            methodVisitor.visitCode();

            final Label start = new Label();
            methodVisitor.visitLabel(start);

            // push this on to the stack
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);

            // load the field value
            methodVisitor.visitFieldInsn(Opcodes.GETFIELD, classBeingModified, unknownTypeGetter.value(), fieldDescriptor);

            // check type is instance of ours
            methodVisitor.visitTypeInsn(Opcodes.INSTANCEOF, returnClass);
            final Label nullCheck = new Label();

            // if it is not instance jump to the null load
            methodVisitor.visitJumpInsn(Opcodes.IFEQ, nullCheck);


            final Label castStart = new Label();
            methodVisitor.visitLabel(castStart);

            methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
            methodVisitor.visitFieldInsn(Opcodes.GETFIELD, classBeingModified, unknownTypeGetter.value(), fieldDescriptor);

            // return directly as we know the type is an instance of
            methodVisitor.visitInsn(Opcodes.ARETURN);

            // jump label if null
            methodVisitor.visitLabel(nullCheck);
            // Same frame shape as the field getter: only "this" as local and an empty stack.
            methodVisitor.visitFrame(expanded ? Opcodes.F_NEW : Opcodes.F_SAME, 0, null, 0, null);
            // can only be here if we are null, so load
            methodVisitor.visitInsn(Opcodes.ACONST_NULL);
            // return null
            methodVisitor.visitInsn(Opcodes.ARETURN);

            final Label end = new Label();
            methodVisitor.visitLabel(end);
            methodVisitor.visitLocalVariable("this", objectType.toString(), null, start, end, 0);

            methodVisitor.visitMaxs(1, 1);
            methodVisitor.visitEnd();
        }
    }

}
