package com.valbevan.fusionreactor.agent.transformer.mixin;

import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.commons.Remapper;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

import java.lang.reflect.Method;

/**
 * Copies the body of a mixin method into the class being modified, renaming types with the
 * remapper (the template class becomes the class being modified). Calls to the template's static
 * methods that are not copied stay on the template, which is on the boot class path.
 */
class MethodRemapper extends com.valbevan.fusionreactor.ext.asm.commons.MethodRemapper {

    private final ClassNode mixinClassNode;

    MethodRemapper(MethodVisitor methodVisitor, Remapper remapper, String classBeingModified, ClassNode mixinClassNode, Method declaredMethod) {
        super(Opcodes.ASM9, methodVisitor, remapper);
        this.mixinClassNode = mixinClassNode;
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
        // Only static calls on the template are left pointing at it. Every other call naming the
        // template is remapped to the class being modified.
        if (opcode == Opcodes.INVOKESTATIC && owner.equals(mixinClassNode.name)) {
            // the remapper would point the call at the class being modified, which lacks the method
            mv.visitMethodInsn(opcode, owner, name, remapper.mapMethodDesc(descriptor), isInterface);
            return;
        }
        // Non-template calls get their owner and descriptor remapped as usual.
        super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
    }
}
