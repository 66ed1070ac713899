package com.valbevan.fusionreactor.agent.transformer;

import com.valbevan.fusionreactor.agent.pointcuts.IPointCut;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.ClassVisitor;
import com.valbevan.fusionreactor.ext.asm.ClassWriter;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

import java.util.Set;

/**
 * Writes a class into the class writer, chaining into each method the adapter of every pointcut
 * (of those that matched the class) that matches the method.
 */
public class PointCutClassAdapter extends ClassVisitor {

    private final Class<?> classBeingRedefined;
    private final ClassLoader loader;
    private final ClassReader classReader;
    private final ClassNode classNode;
    private final String className;
    private final Set<IPointCut> pointCuts;
    /**
     * Set once any method gets a different visitor and never cleared.
     */
    private boolean adapted;

    /**
     * @param computeFrames whether the writer recomputes frames; the adapters' frames are then ignored
     */
    public PointCutClassAdapter(Class<?> classBeingRedefined, ClassLoader loader, ClassReader classReader, ClassWriter classWriter,
                                ClassNode classNode, String className, Set<IPointCut> pointCuts, boolean computeFrames) {
        super(Opcodes.ASM9, classWriter);
        this.classBeingRedefined = classBeingRedefined;
        this.loader = loader;
        this.classReader = classReader;
        this.classNode = classNode;
        this.className = className;
        this.pointCuts = pointCuts;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // The writer's visitor is taken first and each matching adapter wraps the chain built so
        // far. The last pointcut to wrap is outermost and sees the instructions first.
        MethodVisitor methodVisitor = super.visitMethod(access, name, desc, signature, exceptions);
        // A method without code has nothing to wrap.
        if ((access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0) {
            return methodVisitor;
        }
        for (IPointCut pointCut : pointCuts) {
            // The pointcuts come from a set, so its iteration order decides the wrapping order.
            if (pointCut.matches(loader, classReader, classBeingRedefined, className, access, name, desc, signature, exceptions)) {
                Object adapter = pointCut.getAdapter(classNode, methodVisitor, className, access, name, desc);
                // An adapter that is not a MethodVisitor, or is the same visitor it was given,
                // changes nothing and leaves adapted as it was.
                if (adapter instanceof MethodVisitor && adapter != methodVisitor) {
                    methodVisitor = (MethodVisitor) adapter;
                    adapted = true;
                }
            }
        }
        return methodVisitor;
    }

    /**
     * @return true once any method was given an adapter
     */
    public boolean isAdapted() {
        return adapted;
    }
}
