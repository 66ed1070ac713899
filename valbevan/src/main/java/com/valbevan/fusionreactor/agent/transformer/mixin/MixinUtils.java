package com.valbevan.fusionreactor.agent.transformer.mixin;

import com.valbevan.fusionreactor.ext.asm.Opcodes;

/**
 * Switches and small helpers of the mixin weaving.
 */
public class MixinUtils {

    /**
     * Members added to a class are marked synthetic, so frameworks that list a class's own
     * members by reflection skip them.
     */
    public static boolean USE_SYNTHETIC = true;

    /**
     * Whether mixins are woven at all; the mixin transformer is added only when true, and
     * pointcuts that need a mixin check it.
     */
    public static boolean MIXIN_ENABLED = true;

    public static boolean isStatic(int access) {
        return (access & Opcodes.ACC_STATIC) != 0;
    }

    /**
     * @return how many of the values are not null
     */
    public static int count(Object... annotations) {
        // Counts the non-null values, which tells how many of a member's mixin annotations are
        // present.
        int count = 0;
        for (Object annotation : annotations) {
            if (annotation != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * True for exactly one. Zero, and two or more, both give false.
     */
    public static boolean onlyOne(Object... annotations) {
        return count(annotations) == 1;
    }
}
