package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.IAdviceFactory;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

/**
 * A place in application code to instrument: which classes and methods it applies to, the method
 * adapter that rewrites them, and (as an advice factory) the advice run there. The advice factory
 * finds a pointcut at run time by {@link #getPointCutName()}.
 */
public interface IPointCut extends IAdviceFactory {

    /**
     * @param className internal name of the class, e.g. "a/b/C"
     */
    boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader);

    /**
     * The pointcuts here compare name and descriptor exactly, so an overload with another
     * descriptor is not matched.
     */
    boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc,
                    String signature, String[] exceptions);

    /**
     * @return the {@link MethodVisitor} that rewrites the method; returning methodVisitor itself leaves it alone
     */
    Object getAdapter(ClassNode cn, MethodVisitor methodVisitor, String className, int access, String name, String desc);

    /**
     * The key the advice factory looks the pointcut up under; for a pointcut with a public no-arg
     * constructor, its class name.
     */
    String getPointCutName();

    /**
     * Constant Strings handed to the advice in slot 5 of its argument array, or null.
     */
    Object[] getProperties();

    /**
     * AbstractPointCut always answers true; a subclass may read configuration here, as the Lucee
     * pointcut does with a system property.
     */
    boolean isActive();
}
