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
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * This is a ClassAdapter which will apply all the mixins to a single class.
 */
class MultiMixinAdaptor extends ClassVisitor {
    private final ClassWriter classWriter;
    private final String classBeingModified;
    // a map of the renamed method name, as calls to the overridden methods will need replacing in the class
    private final Map<String, String> remappedMethodNames;
    // the map of field names to field descriptions
    private final Map<String, String> fieldDescriptors;
    // the set of field names that mixins are looking for
    private final Set<String> fieldNames;
    // flag if we should write the class using expanded frames
    private final boolean expanded;
    // the list of mixins
    private final List<Mixin> mixins;
    // no efficient way to remove these methods early, so keep a list of invalid methods and check before each added
    // method
    private final Set<Method> invalidMethods;
    // no efficient way to remove these fields early, so keep a list of invalid fields and check before each added
    // field
    private final Set<Field> invalidFields;
    // the class nodes of each mixin
    private final Map<Mixin, ClassNode> classNodes;

    /**
     * Create an instance of this class to visit we walk the classes and map that the mixins expect
     *
     * @param expanded        should the frames be expanded or compressed
     * @param classWriter     the class write to write the modified class to
     * @param classBeingMixed the class name we are mixing
     * @param mixins          the list of mixins we will use
     * @param invalidMethods  the list of invalid methods
     * @param invalidFields   the list of invalid fields
     * @throws IOException If we fail to build the class nodes for the mixins
     */
    MultiMixinAdaptor(boolean expanded, ClassWriter classWriter, String classBeingMixed, List<Mixin> mixins, Set<Method> invalidMethods,
                      Set<Field> invalidFields) throws IOException {
        super(Opcodes.ASM9, classWriter);
        this.remappedMethodNames = new HashMap<>();
        this.fieldDescriptors = new HashMap<>();
        this.fieldNames = new HashSet<>();
        this.classNodes = new HashMap<>();
        this.expanded = expanded;
        this.classWriter = classWriter;
        this.classBeingModified = classBeingMixed;
        this.mixins = mixins;
        this.invalidMethods = invalidMethods;
        this.invalidFields = invalidFields;

        // loop over each mixin and collect all renamed methods and fields needed
        for(Mixin mixin : mixins) {
            // get the class node and add to our list
            ClassNode classNode = new ClassNode();
            // Class nodes are built once here and reused in visitEnd for every MixinMethod and
            // MethodReplacer of this mixin.
            CachingClassReader reader = new CachingClassReader(mixin.stream.getStream());
            // With COMPUTE_FRAMES, frames are dropped, because the writer gives the copied code
            // fresh frames. Otherwise they are expanded, so the copied code keeps them.
            reader.accept(classNode, TransformerUtils.COMPUTE_FRAMES ? ClassReader.SKIP_FRAMES : ClassReader.EXPAND_FRAMES);
            classNodes.put(mixin, classNode);

            // loop over each method and collect the replaced names
            for(Method declaredMethod : mixin.clazz.getDeclaredMethods()) {
                // skip methods on declared invalid list
                if(methodInvalid(declaredMethod)) {
                    continue;
                }
                MethodReplacer methodReplacerAnnotation = declaredMethod.getAnnotation(MethodReplacer.class);
                DynamicFieldGetter fieldGetter = declaredMethod.getAnnotation(DynamicFieldGetter.class);
                if(methodReplacerAnnotation != null) {
                    String methodName = determineNewMethodName(declaredMethod.getName(), methodReplacerAnnotation.newMethodName());

                    String methodDescriptor = Type.getMethodDescriptor(declaredMethod);
                    methodDescriptor = determineNewMethodDescription(methodDescriptor, methodReplacerAnnotation.mappings());

                    // The key is the method name plus the descriptor after mappings. That is the
                    // form the method has in the target class, so it matches the name + desc that
                    // visitMethod builds. Example: "doWork" plus "(Lmixin/Req;)V", with mixin/Req
                    // mapped to app/Req, gives the key "doWork(Lapp/Req;)V".
                    remappedMethodNames.put(declaredMethod.getName() + methodDescriptor, methodName);
                } else if(fieldGetter != null) {
                    // Only dynamic getters need the field's real descriptor; visitField fills it
                    // in when the field is met.
                    fieldNames.add(fieldGetter.value());
                }
            }
        }
    }

    /**
     * Determine the new exception list to use based on the supplied mappings
     *
     * @param exceptions the current list of exceptions
     * @param mappings   the mappings to apply
     * @return the new Exception list
     */
    static String[] determineNewExceptions(String[] exceptions, Mapping[] mappings) {
        for(int i = 0; i < exceptions.length; i++) {
            String exception = exceptions[i];
            for(Mapping mapping : mappings) {
                if(mapping.oldName().equals(exception)) {
                    // The array is changed in place and also returned. If several mappings share
                    // an oldName, the last one wins.
                    exceptions[i] = mapping.newName();
                }
            }
        }
        return exceptions;
    }

    /**
     * Determine the new method description based on the mappings supplied
     *
     * @param methodDescriptor the old method description
     * @param mappings         the mappings
     * @return the new method description
     */
    static String determineNewMethodDescription(String methodDescriptor, Mapping[] mappings) {
        // A method without a generic signature passes null here. That null is returned so the
        // visitor receives no signature.
        if(methodDescriptor == null) {
            return null;
        }
        String newMethodDesc = methodDescriptor;
        for(Mapping mapping : mappings) {
            // replace each occurrence once, so a new name that contains the old one is kept
            newMethodDesc = newMethodDesc.replace(mapping.oldName(), mapping.newName());
        }
        return newMethodDesc;
    }

    /**
     * Determine the new method name to use, giving the new name or the
     * default name
     *
     * @param name          the old name
     * @param newMethodName the new name supplied
     * @return the name to use for the new method
     */
    static String determineNewMethodName(String name, String newMethodName) {
        if(newMethodName.isEmpty()) {
            // if no name is supplied use the default
            return "$fr$" + name;
        } else {
            return newMethodName;
        }
    }

    /**
     * Override the default visit class. We update the list of interfaces for the class to show that it has all the interfaces
     * of the various mixins
     *
     * @param version    the class version
     * @param access     the class access flags
     * @param name       the class name
     * @param signature  the class signature
     * @param superName  the supper class
     * @param interfaces the current list of interfaces
     */
    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        // make a copy of the current interfaces, we will add to an array list
        List<String> newInterfaces = new ArrayList<>(Arrays.asList(interfaces));
        for(Mixin mixin : mixins) {
            // get the interface for this mixin
            String newInterface = getInterface(mixin.clazz);
            // only add if not aready in the list
            if(!newInterfaces.contains(newInterface)) {
                // Several mixins may share one interface type, and duplicate entries in a class's
                // interface list are not allowed.
                newInterfaces.add(newInterface);
            }
            // debug info
            if(FusionLoggerServiceHook.FR_DEBUG) {
                FusionLoggerServiceHook.getLogger()
                        .log("pointcuts", Level.INFO, String.format("Applying interface %s to class %s", newInterface, name));
            }
        }

        // check and make field mixins
        checkAndRunFieldMixins();

        // call the super method with our new list
        super.visit(version, access, name, signature, superName, newInterfaces.toArray(new String[0]));
    }

    /**
     * Override the visit field.
     * <p>
     * Caches the descriptors of the fields that dynamic getters need, so the getters can be generated in
     * {@link #visitEnd()}.
     *
     * @param access    the field access flags
     * @param name      the field name
     * @param desc      the field descriptor
     * @param signature the field signature
     * @param value     the fields default value
     * @return the field visitor
     */
    @Override
    public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
        // if we need to access the field cache the descriptor
        if(fieldNames.contains(name)) {
            // Only fields named by a DynamicFieldGetter are cached. A field seen twice keeps the
            // last descriptor.
            fieldDescriptors.put(name, desc);
        }
        return super.visitField(access, name, desc, signature, value);
    }

    /**
     * Check if any mixins with field additions can be executed.
     * <p>
     * For each field, generate a compatible field.
     */
    private void checkAndRunFieldMixins() {
        // loop over each mixin
        for(Mixin mixin : mixins) {
            // loop over each mixed in field
            for(Field declaredField : mixin.clazz.getDeclaredFields()) {
                // check if this field is a mixin field
                FieldMixin declaredFieldAnnotation = declaredField.getAnnotation(FieldMixin.class);
                if(declaredFieldAnnotation == null) {
                    continue;
                }

                // if we are a field mixin, then can check if the field is invalid
                boolean valid = true;
                String declaredFieldName = declaredField.getName();
                String declaringClassName = declaredField.getDeclaringClass().getName();
                for(Field invalidField : invalidFields) {
                    // Fields match on name and declaring class name, so invalid fields from a
                    // different class with the same name do not block this one.
                    if(invalidField.getName().equals(declaredFieldName) && invalidField.getDeclaringClass().getName()
                            .equals(declaringClassName)) {
                        valid = false;
                        break;
                    }
                }

                // if we are valid, then just add
                if(valid) {
                    FieldVisitor fieldVisitor = classWriter
                            .visitField(fieldAcc(), declaredFieldName, Type.getType(declaredField.getType()).getDescriptor(), null, null);
                    fieldVisitor.visitEnd();
                }
            }
        }

    }

    /**
     * Get the interface the mixin should impl. Default to the mixin class if no interface type is declared
     *
     * @param mixinClazz the mixin class
     * @return the internal name of the class to impl
     */
    private String getInterface(Class<?> mixinClazz) {
        ClassMatcher annotation = mixinClazz.getAnnotation(ClassMatcher.class);
        Class<?> declaredClass = annotation.interfaceType();
        // ClassMatcher.class acts as the "not set" value of interfaceType. In that case the mixin
        // class itself is used as the interface.
        if(declaredClass == ClassMatcher.class) {
            return Type.getInternalName(mixinClazz);
        } else {
            return Type.getInternalName(declaredClass);
        }
    }

    /**
     * Override the default visit method.
     * We check if the method being created exists in the list of methods to be renamed. If so we rename and change to
     * private and synthetic
     * <p>
     * If the method being found is abstract, do not change the method, we do not want to re-implement it
     *
     * @param access     the method access flags
     * @param name       the method name
     * @param desc       the method description
     * @param signature  the method signature
     * @param exceptions the exceptions
     * @return the method visitor
     */
    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // ignore abstract methods
        if(isAbstract(access)) {
            // return the existing name, abstract methods not allowed to be renamed
            return super.visitMethod(access, name, desc, signature, exceptions);
        } else {
            // we need to check if the method should be renamed
            String newName = remappedMethodNames.remove(name + desc);
            // The lookup above removes the entry, so each target method is renamed at most once.
            // The removal also matters later: checkAndRunMixinMethodReplacer treats a key still in
            // the map as "the target never had this method".
            if(newName == null) {
                // no need to rename
                return super.visitMethod(access, name, desc, signature, exceptions);
            } else {
                // we need to rename the name and update the modifiers
                boolean isStatic = MixinUtils.isStatic(access);
                // The original body stays under the new name, private and optionally synthetic,
                // with its static flag kept. The mixin's replacement can then take the original
                // name.
                return super.visitMethod(replacedMethodAcc(isStatic), newName, desc, signature, exceptions);
            }
        }
    }

    /**
     * Check if the method access declares the method as abstract
     *
     * @param access the method access flags
     * @return true if the method is abstract
     */
    private boolean isAbstract(int access) {
        return (access & Opcodes.ACC_ABSTRACT) == Opcodes.ACC_ABSTRACT;
    }

    /**
     * This is a trick to ensure this run last. After it has run, we need to find and apply any annotated methods from the mixins
     */
    @Override
    public void visitEnd() {
        // now in the last pass, we need to search for each of the approved annotations and perform the required actions
        for(Mixin mixin : mixins) {
            // loop each of the declared methods in the mixin
            for(Method declaredMethod : mixin.clazz.getDeclaredMethods()) {
                // skip methods on declared invalid list
                if(methodInvalid(declaredMethod)) {
                    continue;
                }
                // get the annotations we are looking for
                FieldGetter fieldGetter = declaredMethod.getAnnotation(FieldGetter.class);
                DynamicFieldGetter unknownTypeGetter = declaredMethod.getAnnotation(DynamicFieldGetter.class);
                BridgedMethod bridgedMethod = declaredMethod.getAnnotation(BridgedMethod.class);
                MixinMethod methodImpl = declaredMethod.getAnnotation(MixinMethod.class);
                MethodReplacer methodReplacerAnnotation = declaredMethod.getAnnotation(MethodReplacer.class);

                // check if any annotations where found on this method
                int found = MixinUtils
                        .count(fieldGetter, bridgedMethod, methodImpl, methodReplacerAnnotation, unknownTypeGetter);
                // Methods with none of the handled annotations are ordinary helpers and are not
                // copied.
                if(found == 0) {
                    continue;
                }
                // if we have more than one we have an invalid mixin.
                if(!MixinUtils.onlyOne(fieldGetter, bridgedMethod, methodImpl, methodReplacerAnnotation, unknownTypeGetter)) {
                    FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST,
                                                            String.format(
                                                                    "Mixin contains the wrong number of annotations. Method can only have one annotation! Class: %s, Method: %s",
                                                                    declaredMethod.getDeclaringClass(), declaredMethod));
                    continue;
                }

                // act on the found annotation
                if(fieldGetter != null) {
                    checkAndRunFieldGetter(declaredMethod, fieldGetter);
                } else if(unknownTypeGetter != null) {
                    checkAndRunUnknownTypeGetter(declaredMethod, unknownTypeGetter);
                } else if(bridgedMethod != null) {
                    checkAndRunBridgedMethod(declaredMethod, bridgedMethod);
                } else if(methodImpl != null) {
                    checkAndRunMixinMethod(declaredMethod, methodImpl, mixin);
                } else if(methodReplacerAnnotation != null) {
                    checkAndRunMixinMethodReplacer(declaredMethod, methodReplacerAnnotation, mixin);
                }
            }
        }

        // The generated methods must be visited before the class end is passed on, or they would
        // not be written.
        super.visitEnd();
    }

    /**
     * Check if the method should be included in the modified class.
     *
     * @param declaredMethod the method to be checked
     * @return true if the method cannot be included
     */
    private boolean methodInvalid(Method declaredMethod) {
        String declaredMethodName = declaredMethod.getName();
        String declaringClassName = declaredMethod.getDeclaringClass().getName();
        Class<?>[] declaredMethodParameterTypes = declaredMethod.getParameterTypes();

        // loop over each invalid method
        for(Method invalidMethod : invalidMethods) {
            // if the name, class and types are the same, we invalid
            if(invalidMethod.getName().equals(declaredMethodName) && invalidMethod.getDeclaringClass().getName()
                    .equals(declaringClassName) && Arrays.equals(invalidMethod.getParameterTypes(), declaredMethodParameterTypes)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Check if there was a MethodReplacer annotation on this method.
     * If so, perform the method replacement
     *
     * @param declaredMethod          the method we are replacing
     * @param methodReplacerAnnotation the annotation arguments
     * @param mixin                   the mixin that we are using to match the replacement method
     */
    private void checkAndRunMixinMethodReplacer(Method declaredMethod, MethodReplacer methodReplacerAnnotation, Mixin mixin) {
        // get the class node of the mixin, so we can find the method
        ClassNode classNode = classNodes.get(mixin);

        // find the method node
        MethodNode methodNode = findMethodNode(declaredMethod, classNode);
        if(methodNode == null) {
            // mixin class does not have this method, invalid mixin
            FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST,
                                                    String.format("Cannot find method to replace. Method: %s, MethodReplacer: %s",
                                                                  declaredMethod.getName(), methodReplacerAnnotation));
            return;
        }

        // get the method exceptions and replace method descs if needed
        String[] exceptions = methodNode.exceptions.toArray(new String[methodNode.exceptions.size()]);
        // remove the method name from our list of methods that need renaming
        String unvisitedName = remappedMethodNames
                .remove(declaredMethod.getName() + determineNewMethodDescription(Type.getMethodDescriptor(declaredMethod),
                                                                                 methodReplacerAnnotation.mappings()));
        // if the name is still in the list, the method was never visited in the class, so it cannot be replaced
        if(unvisitedName != null) {
            FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST,
                                                    String.format("Method: %s not in class: %s, Mixin: %s",
                                                                  methodNode.name + methodNode.desc, classBeingModified,
                                                                  declaredMethod.getDeclaringClass()));
            return;
        }

        // create a new method that will be inserted into the modified class. The method is public, and synthetic if enabled
        MethodVisitor methodVisitor = cv
                .visitMethod(methodAcc(MixinUtils.isStatic(methodNode.access)), methodNode.name,
                             determineNewMethodDescription(methodNode.desc, methodReplacerAnnotation.mappings()),
                             determineNewMethodDescription(methodNode.signature, methodReplacerAnnotation.mappings()),
                             determineNewExceptions(exceptions, methodReplacerAnnotation.mappings()));

        // reset the labels so we can use a new class write to visit the new code
        methodNode.instructions.resetLabels();

        // build our remapper
        MethodRemapper methodRemapper = new MethodRemapper(methodVisitor,
                                                           buildMapper(methodReplacerAnnotation.mappings(), classNode.name,
                                                                       classBeingModified), classBeingModified, classNode,
                                                           declaredMethod);
        // write the found method node using the new remapped visitor
        methodNode.accept(methodRemapper);
    }

    /**
     * Check if there was a MixinMethod annotation on this method.
     * If so, add the mixin method to the class
     *
     * @param declaredMethod       the method we are adding
     * @param mixinMethodAnnotation the annotation arguments
     * @param mixin                the mixin that we are using to match the method
     */
    private void checkAndRunMixinMethod(Method declaredMethod, MixinMethod mixinMethodAnnotation, Mixin mixin) {
        // get the class node of the mixin, so we can find the method
        ClassNode classNode = classNodes.get(mixin);

        // find the method node
        MethodNode methodNode = findMethodNode(declaredMethod, classNode);
        if(methodNode == null) {
            // mixin class does not have this method, invalid mixin
            FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST,
                                                    String.format("Cannot find method for mixin. Method: %s, MixinMethod: %s",
                                                                  declaredMethod, mixinMethodAnnotation));
            return;
        }

        // get the method exceptions
        String[] exceptions = methodNode.exceptions.toArray(new String[methodNode.exceptions.size()]);

        // create a new method that will be inserted into the modified class. The method is public, and synthetic if enabled
        MethodVisitor methodVisitor = cv.visitMethod(methodAcc(MixinUtils.isStatic(methodNode.access)), methodNode.name, methodNode.desc,
                                                     methodNode.signature, exceptions);

        // reset the labels so we can use a new class write to visit the new code
        methodNode.instructions.resetLabels();

        // build the mapper and pass the visitor to the method remapper
        MethodRemapper methodRemapper = new MethodRemapper(methodVisitor,
                                                           buildMapper(mixinMethodAnnotation.mappings(), classNode.name,
                                                                       classBeingModified), classBeingModified, classNode,
                                                           declaredMethod);
        // write the found method node using the new remapped visitor
        methodNode.accept(methodRemapper);
    }

    /**
     * Get the access flag for a replaced (renamed) method.
     *
     * @param isStatic is the method static
     * @return the raw access flag int
     */
    static int replacedMethodAcc(boolean isStatic) {
        if(MixinUtils.USE_SYNTHETIC) {
            // Replaced originals are private, so only code inside the modified class can call
            // them.
            return Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC | (isStatic ? Opcodes.ACC_STATIC : 0);
        } else {
            return Opcodes.ACC_PRIVATE | (isStatic ? Opcodes.ACC_STATIC : 0);
        }
    }

    /**
     * Get the method access flag for a new generated method
     *
     * @param isStatic is the method static
     * @return the raw access flag int
     */
    static int methodAcc(boolean isStatic) {
        if(MixinUtils.USE_SYNTHETIC) {
            return Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC | (isStatic ? Opcodes.ACC_STATIC : 0);
        } else {
            return Opcodes.ACC_PUBLIC | (isStatic ? Opcodes.ACC_STATIC : 0);
        }
    }

    /**
     * Get the access flags that are consistent for the generated field
     *
     * @return the raw access flags int
     */
    static int fieldAcc() {
        if(MixinUtils.USE_SYNTHETIC) {
            // Added fields are public, volatile and transient. Transient keeps them out of default
            // serialization.
            return Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC | Opcodes.ACC_VOLATILE | Opcodes.ACC_TRANSIENT;
        } else {
            return Opcodes.ACC_PUBLIC | Opcodes.ACC_VOLATILE | Opcodes.ACC_TRANSIENT;
        }
    }

    /**
     * Build the remapper for the given class
     *
     * @param mappings          the explicitly requested mappings
     * @param name              the original class name
     * @param classBeingModified the class that is being modified
     * @return the remapper to use
     */
    private Remapper buildMapper(Mapping[] mappings, String name, String classBeingModified) {
        HashMap<String, String> classMappings = new HashMap<>();
        // first add our declared class mapping
        classMappings.put(name, classBeingModified);

        // add any mapping declared in the annotation
        if(mappings != null) {
            for(Mapping mapping : mappings) {
                classMappings.put(mapping.oldName(), mapping.newName());
            }
        }

        return new SimpleRemapper(classMappings);
    }

    /**
     * Search the class node for the given method.
     *
     * @param declaredMethod the method to find
     * @param classNode      the class we are looking in
     * @return the method node, null if not found
     */
    private MethodNode findMethodNode(Method declaredMethod, ClassNode classNode) {
        String name = declaredMethod.getName();
        String methodDescriptor = Type.getMethodDescriptor(declaredMethod);

        List<MethodNode> methods = classNode.methods;
        for(MethodNode method : methods) {
            String methodName = method.name;
            String methodDesc = method.desc;
            // The descriptor comes from reflection, so it matches only a node with the exact same
            // parameter and return types.
            if(methodName.equals(name) && methodDescriptor.equals(methodDesc)) {
                return method;
            }
        }
        return null;
    }

    /**
     * Check if we need to add a bridged method to the class
     *
     * @param declaredMethod the declared method from the mixin
     * @param bridgedMethod  the bridged method annotation args
     */
    private void checkAndRunBridgedMethod(Method declaredMethod, BridgedMethod bridgedMethod) {
        String methodDescriptor = Type.getMethodDescriptor(declaredMethod);
        Type objectType = Type.getObjectType(classBeingModified);
        String[] exceptionTypes = toTypeArray(declaredMethod.getExceptionTypes());

        Type returnType = Type.getReturnType(declaredMethod);
        // ASM gives void and the primitive types sorts below ARRAY, so this branch covers
        // primitive and void returns. Those values cannot be checked with instanceof, so the call
        // result is returned directly. For VOID, getOpcode(IRETURN) yields a plain RETURN.
        if(returnType.getSort() < Type.ARRAY) {
            // if the found return type is a primitive we can inline the method

            MethodVisitor methodVisitor = classWriter.visitMethod(methodAcc(false), declaredMethod.getName(), methodDescriptor, null, exceptionTypes);

            methodVisitor.visitCode();
            Label l0 = new Label();
            methodVisitor.visitLabel(l0);
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
            // The descriptors of the bridge and the bridged target must match here, because the
            // result is returned without conversion.
            methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, classBeingModified, bridgedMethod.value(), methodDescriptor, false);
            methodVisitor.visitInsn(returnType.getOpcode(Opcodes.IRETURN));
            Label l1 = new Label();
            methodVisitor.visitLabel(l1);
            methodVisitor.visitLocalVariable("this", objectType.toString(), null, l0, l1, 0);
            methodVisitor.visitMaxs(1, 1);
            methodVisitor.visitEnd();
            return;
        }

        // An empty description means the target method has the same descriptor as the bridge.
        String bridgedMethodDescription = bridgedMethod.description();
        if(bridgedMethodDescription.isEmpty()) {
            bridgedMethodDescription = methodDescriptor;
        }

        MethodVisitor methodVisitor = classWriter.visitMethod(methodAcc(false), declaredMethod.getName(), methodDescriptor, null, exceptionTypes);

        methodVisitor.visitCode();
        Label l0 = new Label();
        methodVisitor.visitLabel(l0);
        methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
        methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, classBeingModified, bridgedMethod.value(), bridgedMethodDescription, false);
        // The result is stored in local 1 so it can be tested and then loaded again for the cast.
        methodVisitor.visitVarInsn(Opcodes.ASTORE, 1);
        Label l1 = new Label();
        methodVisitor.visitLabel(l1);
        methodVisitor.visitVarInsn(Opcodes.ALOAD, 1);
        methodVisitor.visitTypeInsn(Opcodes.INSTANCEOF, returnType.getInternalName());
        Label l2 = new Label();
        // INSTANCEOF pushes 0 when the value is null or of another type. IFEQ then jumps to l2,
        // which returns null instead of letting CHECKCAST throw.
        methodVisitor.visitJumpInsn(Opcodes.IFEQ, l2);

        Label l3 = new Label();
        methodVisitor.visitLabel(l3);
        methodVisitor.visitVarInsn(Opcodes.ALOAD, 1);
        methodVisitor.visitTypeInsn(Opcodes.CHECKCAST, returnType.getInternalName());
        methodVisitor.visitInsn(Opcodes.ARETURN);
        methodVisitor.visitLabel(l2);
        // the frame adds the temporary local of type Object
        methodVisitor.visitFrame(expanded ? Opcodes.F_NEW : Opcodes.F_APPEND, 1, new Object[]{"java/lang/Object"}, 0, null);
        // return null if the result is not of the expected type
        methodVisitor.visitInsn(Opcodes.ACONST_NULL);
        methodVisitor.visitInsn(Opcodes.ARETURN);
        Label l4 = new Label();
        methodVisitor.visitLabel(l4);
        methodVisitor.visitLocalVariable("this", objectType.toString(), null, l0, l4, 0);
        methodVisitor.visitLocalVariable("tmp", "Ljava/lang/Object;", null, l1, l4, 1);
        methodVisitor.visitMaxs(1, 2);
        methodVisitor.visitEnd();

    }

    /**
     * If the method is being asked to return a boxed primitive.
     *
     * @param declaredMethod     the method we are generating
     * @param fieldGetter        the annotation
     * @param returnType         the return type
     * @param computedReturnType how we have computed the return type
     */
    private void generateBoxedPrimitiveGetter(Method declaredMethod, DynamicFieldGetter fieldGetter, Type returnType, String computedReturnType) {
        // create the correct name for the boxing class
        String name = getBoxInternalName(returnType);
        String methodDescriptor = Type.getMethodDescriptor(declaredMethod);
        Type objectType = Type.getObjectType(classBeingModified);

        MethodVisitor methodVisitor = classWriter.visitMethod(methodAcc(false), declaredMethod.getName(), methodDescriptor, null, null);
        methodVisitor.visitCode();
        Label l0 = new Label();
        methodVisitor.visitLabel(l0);
        methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
        // The field must have exactly this primitive descriptor, or the GETFIELD fails to link at
        // runtime.
        methodVisitor.visitFieldInsn(Opcodes.GETFIELD, classBeingModified, fieldGetter.value(), computedReturnType);
        // our value to box is loaded onto the stack. now box it
        methodVisitor
                .visitMethodInsn(Opcodes.INVOKESTATIC, name, "valueOf", "(" + computedReturnType + ")L" + name + ";", false);

        // now return the boxed value
        methodVisitor.visitInsn(Opcodes.ARETURN);
        Label l1 = new Label();
        methodVisitor.visitLabel(l1);
        methodVisitor.visitLocalVariable("this", objectType.toString(), null, l0, l1, 0);
        methodVisitor.visitMaxs(1, 1);
        methodVisitor.visitEnd();
    }

    /**
     * Get the name of the boxing class for a primitive.
     *
     * @param returnType the primitive type
     * @return the internal name of the boxing type
     */
    private static String getBoxInternalName(Type returnType) {
        // Non-primitive sorts keep Object as the box name.
        String name = "java/lang/Object";
        switch(returnType.getSort()) {
            case Type.BOOLEAN:
                name = "java/lang/Boolean";
                break;
            case Type.CHAR:
                name = "java/lang/Character";
                break;
            case Type.BYTE:
                name = "java/lang/Byte";
                break;
            case Type.SHORT:
                name = "java/lang/Short";
                break;
            case Type.INT:
                name = "java/lang/Integer";
                break;
            case Type.FLOAT:
                name = "java/lang/Float";
                break;
            case Type.LONG:
                name = "java/lang/Long";
                break;
            case Type.DOUBLE:
                name = "java/lang/Double";
                break;
        }
        return name;
    }

    /**
     * Convert the given array of {@link Class} to an array of the asm {@link Type} equivalent
     *
     * @param exceptionTypes the array of exceptions
     * @return the array the {@link Type}'s converted to String
     */
    static String[] toTypeArray(Class<?>[] exceptionTypes) {
        ArrayList<String> strings = new ArrayList<>();
        for(Class<?> type : exceptionTypes) {
            strings.add(Type.getInternalName(type));
        }
        return strings.toArray(new String[strings.size()]);
    }

    /**
     * Get a getter for a defined field.
     *
     * @param declaredMethod the method for the mixin getter
     * @param fieldGetter   the getter annotation
     */
    private void checkAndRunFieldGetter(Method declaredMethod, FieldGetter fieldGetter) {
        String methodDescriptor = Type.getMethodDescriptor(declaredMethod);
        Type declareReturnType = Type.getReturnType(declaredMethod);

        String fieldTypeRef = fieldGetter.fieldType();
        Type objectType = Type.getObjectType(classBeingModified);
        String computedReturnType;
        // An empty fieldType means the field has the same type as the getter's return. Otherwise
        // fieldType is an internal class name describing the field.
        if(fieldTypeRef.isEmpty()) {
            // no field type refs used the declared type as the return type
            computedReturnType = declareReturnType.toString();
        } else {
            // use the field type ref as the return type
            Type returnType = Type.getObjectType(fieldTypeRef);
            computedReturnType = returnType.toString();
        }
        // determine type and which based type get the correct fieldname to use
        int sort = declareReturnType.getSort();
        String returnClass;
        // INSTANCEOF needs a descriptor for array types and an internal name for class types.
        if(sort == Type.ARRAY) {
            returnClass = declareReturnType.toString();
        } else if(sort == Type.OBJECT) {
            returnClass = declareReturnType.getInternalName();
        } else {
            returnClass = declareReturnType.getClassName();
        }

        // handle primitive return type differently
        if(sort < Type.ARRAY) {
            MethodVisitor methodVisitor = classWriter.visitMethod(methodAcc(false), declaredMethod.getName(), methodDescriptor, null, null);
            methodVisitor.visitCode();
            Label l0 = new Label();
            methodVisitor.visitLabel(l0);
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
            // for primitives we can just get the field
            methodVisitor.visitFieldInsn(Opcodes.GETFIELD, classBeingModified, fieldGetter.value(), computedReturnType);

            // return the primitive
            methodVisitor.visitInsn(declareReturnType.getOpcode(Opcodes.IRETURN));

            Label l1 = new Label();
            methodVisitor.visitLabel(l1);
            methodVisitor.visitLocalVariable("this", objectType.toString(), null, l0, l1, 0);
            methodVisitor.visitMaxs(1, 1);
            methodVisitor.visitEnd();
        } else {
            MethodVisitor methodVisitor = classWriter.visitMethod(methodAcc(false), declaredMethod.getName(), methodDescriptor, null, null);
            methodVisitor.visitCode();
            Label l0 = new Label();
            methodVisitor.visitLabel(l0);
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
            methodVisitor.visitFieldInsn(Opcodes.GETFIELD, classBeingModified, fieldGetter.value(), computedReturnType);
            // add a type check
            methodVisitor.visitTypeInsn(Opcodes.INSTANCEOF, returnClass);
            Label l1 = new Label();
            methodVisitor.visitJumpInsn(Opcodes.IFEQ, l1);
            Label l2 = new Label();
            methodVisitor.visitLabel(l2);
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
            // The field is read a second time instead of keeping the value on the stack across the
            // branch, so the frame at l1 stays empty.
            methodVisitor.visitFieldInsn(Opcodes.GETFIELD, classBeingModified, fieldGetter.value(), computedReturnType);
            // return the field value
            methodVisitor.visitInsn(Opcodes.ARETURN);
            methodVisitor.visitLabel(l1);
            // No locals beyond "this" and nothing on the stack at the jump target, so the frame is
            // the same as on entry. The F_NEW form is used when the class is written with expanded
            // frames.
            methodVisitor.visitFrame(this.expanded ? Opcodes.F_NEW : Opcodes.F_SAME, 0, null, 0, null);
            // return null if the field is not of the expected type
            methodVisitor.visitInsn(Opcodes.ACONST_NULL);
            methodVisitor.visitInsn(Opcodes.ARETURN);
            Label l3 = new Label();
            methodVisitor.visitLabel(l3);
            methodVisitor.visitLocalVariable("this", objectType.toString(), null, l0, l3, 0);
            methodVisitor.visitMaxs(1, 1);
            methodVisitor.visitEnd();
        }
    }

    /**
     * Get an unknown type getter for a field
     *
     * @param declaredMethod the getter method
     * @param fieldGetter    the getter annotation
     */
    private void checkAndRunUnknownTypeGetter(Method declaredMethod, DynamicFieldGetter fieldGetter) {
        // get the fields description so we can create method
        String computedReturnType = fieldDescriptors.get(fieldGetter.value());
        // If visitField never saw this field name, the getter falls back to an Object descriptor.
        if(computedReturnType == null) {
            computedReturnType = Type.getDescriptor(Object.class);
        }
        // fix the class name
        computedReturnType = computedReturnType.replace(".", "/");

        Type returnType = Type.getType(computedReturnType);

        String methodDescriptor = Type.getMethodDescriptor(declaredMethod);
        // A getter has no parameters, so this keeps only the "()" prefix. Example:
        // "()Ljava/lang/String;" becomes "()". The return part is then rebuilt from the field's
        // real descriptor.
        String returnDesc = methodDescriptor.substring(0, methodDescriptor.indexOf("()") + 2);
        // determine type and which based type get the correct fieldname to use
        String name;

        switch(returnType.getSort()) {
            case Type.OBJECT:
            case Type.ARRAY:
                // use object as the return, this will work
                Type tempType = Type.getType(Object.class);
                // Object and array fields are exposed as Object. The generated descriptor then
                // need not match the field's declared type, and the instanceof check below always
                // compares against Object.
                methodDescriptor = returnDesc + tempType.getDescriptor();
                name = tempType.getInternalName();
                break;
            default:
                // if the type is primitive, then we should consider boxing the value
                if(fieldGetter.shouldBox()) {
                    // With boxing on, a primitive field is returned through the wrapper's valueOf,
                    // and the method keeps the descriptor declared in the mixin.
                    generateBoxedPrimitiveGetter(declaredMethod, fieldGetter, returnType, computedReturnType);
                    return;
                }
                // use the class name as the return, this might work.
                methodDescriptor = returnDesc + computedReturnType;
                name = returnType.getClassName();
        }

        Type objectType = Type.getObjectType(classBeingModified);
        // The sort is taken from the rebuilt descriptor: primitive sorts go to the direct branch,
        // and Object to the checked branch.
        int sort = Type.getReturnType(methodDescriptor).getSort();

        // handle primitive return type differently
        if(sort < Type.ARRAY) {
            MethodVisitor methodVisitor = classWriter.visitMethod(methodAcc(false), declaredMethod.getName(), methodDescriptor, null, null);
            methodVisitor.visitCode();
            Label l0 = new Label();
            methodVisitor.visitLabel(l0);
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
            // for primitives we can just get the field
            methodVisitor.visitFieldInsn(Opcodes.GETFIELD, classBeingModified, fieldGetter.value(), computedReturnType);

            // return the primitive
            methodVisitor.visitInsn(returnType.getOpcode(Opcodes.IRETURN));

            Label l1 = new Label();
            methodVisitor.visitLabel(l1);
            methodVisitor.visitLocalVariable("this", objectType.toString(), null, l0, l1, 0);
            methodVisitor.visitMaxs(1, 1);
            methodVisitor.visitEnd();
        } else {
            MethodVisitor methodVisitor = classWriter.visitMethod(methodAcc(false), declaredMethod.getName(), methodDescriptor, null, null);
            methodVisitor.visitCode();
            Label l0 = new Label();
            methodVisitor.visitLabel(l0);
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
            // for classes and arrays we need to check if its an instance of
            methodVisitor.visitFieldInsn(Opcodes.GETFIELD, classBeingModified, fieldGetter.value(), computedReturnType);
            methodVisitor.visitTypeInsn(Opcodes.INSTANCEOF, name);
            Label l1 = new Label();
            methodVisitor.visitJumpInsn(Opcodes.IFEQ, l1);
            Label l2 = new Label();
            methodVisitor.visitLabel(l2);
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
            // for returnable types get the field value
            methodVisitor.visitFieldInsn(Opcodes.GETFIELD, classBeingModified, fieldGetter.value(), computedReturnType);
            methodVisitor.visitInsn(Opcodes.ARETURN);
            methodVisitor.visitLabel(l1);
            // Same frame rule as in the typed getter: "this" is the only local and the stack is
            // empty at l1.
            methodVisitor.visitFrame(this.expanded ? Opcodes.F_NEW : Opcodes.F_SAME, 0, null, 0, null);
            methodVisitor.visitInsn(Opcodes.ACONST_NULL);
            methodVisitor.visitInsn(Opcodes.ARETURN);
            Label l3 = new Label();
            methodVisitor.visitLabel(l3);
            methodVisitor.visitLocalVariable("this", objectType.toString(), null, l0, l3, 0);
            methodVisitor.visitMaxs(1, 1);
            methodVisitor.visitEnd();
        }
    }
}
