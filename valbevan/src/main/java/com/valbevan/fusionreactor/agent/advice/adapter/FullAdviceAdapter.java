package com.valbevan.fusionreactor.agent.advice.adapter;

import com.valbevan.fusionreactor.agent.pointcuts.IPointCut;
import com.valbevan.fusionreactor.agent.utils.ClassUtil;
import com.valbevan.fusionreactor.ext.asm.Label;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.Type;
import com.valbevan.fusionreactor.ext.asm.commons.AdviceAdapter;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

/**
 * Rewrites a method so an advice is obtained on entry and its start, finish and error hooks are
 * called around the body, sharing one ten-slot Object array.
 */
public class FullAdviceAdapter extends AdviceAdapter {


    private static final Type OBJECT_TYPE = Type.getObjectType("java/lang/Object");
    private static final String IH_OWNER = "java/lang/reflect/InvocationHandler";
    private static final String IH_INVOKE_DESC = "(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;";
    int adviceIndex;
    protected int returnValueIndex;
    int throwableIndex;
    /**
     * Stays -1 until onMethodEnter allocates the slot, so exit code must only be emitted after
     * entry.
     */
    protected int argsLocal = -1;
    protected String name;
    protected String desc;
    protected IPointCut pointCut;
    protected int access;
    Label tryLabel = new Label();
    Label endTryLabel = new Label();
    Label catchTypeLabel = new Label();
    Label catchHandler = new Label();
    Label tryCatchFinished = new Label();
    protected String className;
    protected ClassNode classNode;

    private final Label startFinally = new Label();
    /**
     * -1 means no argument is swapped; otherwise it must be a valid index into the method's
     * argument types.
     */
    protected int swapArgIndex = -1;
    protected boolean hasWrapArg = false;
    protected boolean hasSwapReturn = false;
    protected boolean hasWrapReturn = false;
    /**
     * True when the advice runs start itself as it is created (the null, null request of the
     * advice factory), so no separate start call is emitted.
     */
    protected boolean adviceStartsItself = false;

    public FullAdviceAdapter(ClassNode cn, final int api, final MethodVisitor methodVisitor,
                             String className, final int access, final String name,
                             final String desc, IPointCut pointCut) {
        super(api, methodVisitor, access, name, desc);
        this.classNode = cn;
        this.className = className;
        this.access = access;
        this.name = name;
        this.desc = desc;
        this.pointCut = pointCut;
    }


    public FullAdviceAdapter withSwapArg(int arg) {
        this.swapArgIndex = arg;
        return this;
    }

    public FullAdviceAdapter withWrapArg() {
        this.hasWrapArg = true;
        return this;
    }

    public FullAdviceAdapter withSwapReturn() {
        this.hasSwapReturn = true;
        return this;
    }

    public FullAdviceAdapter withWrapReturn() {
        this.hasWrapReturn = true;
        return this;
    }

    @Override
    public void visitCode() {
        super.visitCode();
        // Marks the start of the catch-all range closed in visitMaxs, so an exception anywhere in
        // the body reaches the error hook.
        mv.visitLabel(startFinally);
    }

    @Override
    protected void onMethodEnter() {
        adviceIndex = newLocal(Type.getType("Ljava/lang/reflect/InvocationHandler;"));
        mv.visitInsn(ACONST_NULL);
        // Both locals start null so the exit and error paths see null, and skip the advice, when
        // the agent lookup failed.
        storeLocal(adviceIndex);
        argsLocal = newLocal(OBJECT_TYPE);
        mv.visitInsn(ACONST_NULL);
        storeLocal(argsLocal);

        // set up the try-catch block
        mv.visitTryCatchBlock(tryLabel, endTryLabel, catchTypeLabel, "java/lang/Throwable");
        mv.visitLabel(tryLabel);

        // get the agent's invocation handler
        mv.visitMethodInsn(
                INVOKESTATIC,
                ClassUtil.getInternalName(ClassUtil.getFusionReactorAgentBeanClass()),
                "getFusionReactorAgent",
                "()Ljava/lang/reflect/InvocationHandler;",
                false
        );
        // Boolean.FALSE is passed as the proxy argument, or null when the advice starts itself
        if (adviceStartsItself) {
            mv.visitInsn(ACONST_NULL);
        } else {
            mv.visitFieldInsn(Opcodes.GETSTATIC, "java/lang/Boolean", "FALSE", "Ljava/lang/Boolean;");
        }
        mv.visitInsn(ACONST_NULL);
        // create an object array size 10 as we add a return in the on method exit
        push(10);
        newArray(OBJECT_TYPE);
        // space for string
        dup();
        push(0);
        mv.visitLdcInsn(pointCut.getPointCutName());
        arrayStore(OBJECT_TYPE);

        // space for this or null
        dup();
        push(1);
        loadThisOrNull();
        arrayStore(OBJECT_TYPE);

        // space for method name
        dup();
        push(2);
        mv.visitLdcInsn(name);
        arrayStore(OBJECT_TYPE);

        // space for signature
        dup();
        push(3);
        mv.visitLdcInsn(desc);
        arrayStore(OBJECT_TYPE);

        // space for args
        dup();
        push(4);
        if (hasWrapArg) {
            // if we need to wrap, then we need a custom array of args
            loadArgArrayForWrapArg();
        } else {
            loadArgArray();
        }
        arrayStore(OBJECT_TYPE);

        // space for additional properties
        dup();
        push(5);
        loadArray(getProperties(), this);
        arrayStore(OBJECT_TYPE);

        // space for class
        dup();
        push(6);
        // The low 16 bits of version hold the major class-file version; older class files cannot
        // ldc a class constant, so Class.forName is used.
        if ((classNode.version & 0xFFFF) >= Opcodes.V1_5) {
            // only use ldc for class files that are v49.0 or higher (Java 5+)
            mv.visitLdcInsn(Type.getObjectType(className));
        } else {
            mv.visitLdcInsn(ClassUtil.getExternalName(className));
            mv.visitMethodInsn(INVOKESTATIC, "java/lang/Class", "forName", "(Ljava/lang/String;)Ljava/lang/Class;", false);
        }
        arrayStore(OBJECT_TYPE);

        // space for access
        dup();
        push(7);
        push(access);
        valueOf(Type.INT_TYPE);
        arrayStore(OBJECT_TYPE);

        // save the args array for later use
        dup();
        // The array stays on the stack as the third argument of invoke and is also kept for later
        // hooks.
        storeLocal(argsLocal);


        mv.visitMethodInsn(INVOKEINTERFACE, IH_OWNER, "invoke", IH_INVOKE_DESC, true);

        // cast as InvocationHandler
        mv.visitTypeInsn(CHECKCAST, "java/lang/reflect/InvocationHandler");
        mv.visitVarInsn(Opcodes.ASTORE, adviceIndex);


        if (this.swapArgIndex != -1) {
            // Swap runs before wrap and both before start, so start sees the updated argument
            // array.
            emitSwapArg();
        }
        if (this.hasWrapArg) {
            emitWrapArg();
        }

        // call start if the advice is not null
        if (!adviceStartsItself) {
            emitStart();
        }

        mv.visitLabel(endTryLabel);
        // skip the exception handler if all is well
        mv.visitJumpInsn(GOTO, tryCatchFinished);
        mv.visitLabel(catchTypeLabel);

        throwableIndex = newLocal(Type.getType("Ljava/lang/Throwable;"));
        storeLocal(throwableIndex);
        mv.visitLabel(catchHandler);
        loadLocal(throwableIndex);
        // A failure in the agent lookup or entry hooks is printed and swallowed, and the original
        // method body still runs.
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Throwable", "printStackTrace", "()V", false);
        mv.visitLabel(tryCatchFinished);
    }

    private void emitStart() {
        Label skip = new Label();
        loadLocal(adviceIndex);
        mv.visitJumpInsn(IFNULL, skip);

        // method name
        loadLocal(adviceIndex);
        mv.visitLdcInsn("start");

        // add null as this
        mv.visitInsn(ACONST_NULL);

        // args
        loadLocal(argsLocal);
        mv.visitMethodInsn(
                INVOKEINTERFACE,
                IH_OWNER,
                "invoke",
                IH_INVOKE_DESC,
                true
        );

        pop();

        mv.visitLabel(skip);
    }

    private void emitSwapArg() {
        Type[] argumentTypes = getArgumentTypes();
        Label skip = new Label();
        loadLocal(adviceIndex);
        mv.visitJumpInsn(IFNULL, skip);

        // method name
        loadLocal(adviceIndex);
        mv.visitLdcInsn("swapArg");

        // add null as this
        mv.visitInsn(ACONST_NULL);

        // args
        loadLocal(argsLocal);
        mv.visitMethodInsn(
                INVOKEINTERFACE,
                IH_OWNER,
                "invoke",
                IH_INVOKE_DESC,
                true
        );

        // store the arg for later
        int local = newLocal(OBJECT_TYPE);
        storeLocal(local);
        loadLocal(local);
        // A null result from swapArg leaves the argument unchanged.
        mv.visitJumpInsn(IFNULL, skip);

        // set the value of arg index = return value from swapArg
        loadLocal(local);
        Type type = argumentTypes[swapArgIndex];
        if (type.getSort() == Type.OBJECT || type.getSort() == Type.ARRAY) {
            checkCast(type);
        } else {
            // Primitive arguments are unboxed, so swapArg must return the matching wrapper type or
            // the cast inside unbox fails.
            unbox(type);
        }
        storeArg(swapArgIndex);
        // save the update copy of args to our local array
        this.loadLocal(this.argsLocal);
        this.push(4);
        // Slot 4 holds the argument array, updated so later hooks see the new value.
        this.mv.visitInsn(AALOAD);
        this.checkCast(Type.getType("[Ljava/lang/Object;"));
        this.push(swapArgIndex);
        this.loadLocal(local);
        this.mv.visitInsn(AASTORE);

        mv.visitLabel(skip);

    }

    private void emitWrapArg() {
        Type[] argumentTypes = getArgumentTypes();
        Label skip = new Label();
        loadLocal(adviceIndex);
        mv.visitJumpInsn(IFNULL, skip);

        // method name
        loadLocal(adviceIndex);
        mv.visitLdcInsn("wrapArg");

        // add null as this
        mv.visitInsn(ACONST_NULL);

        // args
        loadLocal(argsLocal);
        mv.visitMethodInsn(
                INVOKEINTERFACE,
                IH_OWNER,
                "invoke",
                IH_INVOKE_DESC,
                true
        );

        // store the arg for later
        int local = newLocal(OBJECT_TYPE);
        storeLocal(local);
        loadLocal(local);
        mv.visitJumpInsn(IFNULL, skip);

        // store the return value from wrapArg in the extra slot after the args
        this.loadLocal(this.argsLocal);
        this.push(4);
        this.mv.visitInsn(AALOAD);
        this.checkCast(Type.getType("[Ljava/lang/Object;"));
        // For a method with 2 arguments the wrap value goes to index 2, the extra slot added by
        // loadArgArryForWrapArg; without wrap the array has no such slot.
        this.push(argumentTypes.length);
        this.loadLocal(local);
        this.mv.visitInsn(AASTORE);

        mv.visitLabel(skip);
    }

    private void emitSwapReturn() {
        Label skip = new Label();
        // No null check on the advice is needed because onMethodExit calls this only after its own
        // null check.
        loadLocal(adviceIndex);
        mv.visitLdcInsn("swapReturn");

        // add null as this
        mv.visitInsn(ACONST_NULL);

        // args
        loadLocal(argsLocal);
        mv.visitMethodInsn(
                INVOKEINTERFACE,
                IH_OWNER,
                "invoke",
                IH_INVOKE_DESC,
                true
        );

        // store the arg for later
        int local = newLocal(OBJECT_TYPE);
        storeLocal(local);
        loadLocal(local);
        mv.visitJumpInsn(IFNULL, skip);

        // replace the return value with the return value from swapReturn
        pop();
        loadLocal(local);
        Type type = this.getReturnType();
        if (type.getSort() == Type.OBJECT || type.getSort() == Type.ARRAY) {
            checkCast(type);
        }
        // One copy is returned by the method and one is saved for wrapReturn and finish.
        dup();
        storeLocal(returnValueIndex);


        loadLocal(argsLocal);
        push(9);
        loadLocal(local);
        mv.visitInsn(AASTORE);

        mv.visitLabel(skip);

    }

    private void emitWrapReturn() {
        Label skip = new Label();
        loadLocal(adviceIndex);
        mv.visitLdcInsn("wrapReturn");

        // add null as this
        mv.visitInsn(ACONST_NULL);

        // args
        loadLocal(argsLocal);
        mv.visitMethodInsn(
                INVOKEINTERFACE,
                IH_OWNER,
                "invoke",
                IH_INVOKE_DESC,
                true
        );

        // store the arg for later
        int local = newLocal(OBJECT_TYPE);
        storeLocal(local);
        loadLocal(local);
        mv.visitJumpInsn(IFNULL, skip);

        // store the return value from wrapReturn in the return value slot
        loadLocal(argsLocal);
        push(9);
        loadLocal(local);
        mv.visitInsn(AASTORE);

        mv.visitLabel(skip);

    }


    @Override
    protected void onMethodExit(int opCode) {
        // Explicit throws are handled by the catch-all handler added in visitMaxs, so finish is
        // not called for them.
        if (opCode == Opcodes.ATHROW) {
            return;
        }
        if (opCode == Opcodes.ARETURN) {
            storeReturnValue();
        }

        Label skip = new Label();
        // check if the advice is null
        loadLocal(adviceIndex);
        mv.visitJumpInsn(IFNULL, skip);
        /*
         * Set the returnValue of the args array to the returnValue
         */
        if (opCode == Opcodes.ARETURN) {
            loadLocal(argsLocal);
            push(9);
            loadLocal(returnValueIndex);
            arrayStore(OBJECT_TYPE);
            if (this.hasSwapReturn) {
                // we need to check if we can swap the return value
                emitSwapReturn();
            }

            if (this.hasWrapReturn) {
                // we need to check if we can wrap the return so we may wrap the return value
                emitWrapReturn();
            }
        }
        /*
         * Set the returnOp of the args array to the OpCode of the return
         */
        loadLocal(argsLocal);
        push(8);
        push(opCode);
        valueOf(Type.INT_TYPE);
        arrayStore(OBJECT_TYPE);

        // Reloads the current argument values so finish sees any reassignment made in the body,
        // which also replaces a wrapped argument array.
        emitRefreshArgs();
        /*
         * Create the call to the Advice's `finish` method
         */
        // method name
        loadLocal(adviceIndex);
        mv.visitLdcInsn("finish");
        // add null as this
        mv.visitInsn(ACONST_NULL);

        // args
        loadLocal(argsLocal);
        mv.visitMethodInsn(
                INVOKEINTERFACE,
                IH_OWNER,
                "invoke",
                IH_INVOKE_DESC,
                true
        );
        pop();
        mv.visitLabel(skip);
    }

    /**
     * Called with the returned reference on top of the stack; leaves it there and stores a copy in
     * returnValueIndex, so hooks can read it while the original is still returned.
     */
    protected void storeReturnValue() {
        dup();
        checkCast(OBJECT_TYPE);
        returnValueIndex = newLocal(OBJECT_TYPE);
        storeLocal(returnValueIndex);
    }

    protected Object[] getProperties() {
        return pointCut.getProperties();
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        Label endFinally = new Label();

        // A null catch type catches every throwable over the whole body; it is added last so inner
        // handlers take precedence.
        mv.visitTryCatchBlock(this.startFinally, endFinally, endFinally, null);
        mv.visitLabel(endFinally);
        // The throwable is kept on the stack so it can be rethrown after the error hook.
        this.dup();
        this.checkCast(OBJECT_TYPE);
        int local = this.newLocal(OBJECT_TYPE);
        this.storeLocal(local);

        Label skip = new Label();
        // check if we have an advice
        loadLocal(adviceIndex);
        mv.visitJumpInsn(IFNULL, skip);

        /*
         * Set the returnOp of the args array to the OpCode of the return
         */
        loadLocal(argsLocal);
        push(8);
        push(Opcodes.ATHROW);
        valueOf(Type.INT_TYPE);
        arrayStore(OBJECT_TYPE);

        /*
         * Set the returnValue of the args array to the throwable
         */
        loadLocal(argsLocal);
        push(9);
        loadLocal(local);
        this.arrayStore(OBJECT_TYPE);

        emitRefreshArgs();
        /*
         * Create the call to the Advice's `error` method
         */
        // method name
        this.loadLocal(this.adviceIndex);
        this.mv.visitLdcInsn("error");

        // add null as this
        this.mv.visitInsn(ACONST_NULL);

        // args
        this.loadLocal(this.argsLocal);
        this.mv.visitMethodInsn(
                INVOKEINTERFACE,
                IH_OWNER,
                "invoke",
                IH_INVOKE_DESC,
                true
        );
        this.pop();
        mv.visitLabel(skip);
        // The original throwable is always rethrown, whether or not an advice exists.
        mv.visitInsn(ATHROW);

        super.visitMaxs(maxStack, maxLocals);
    }

    private void emitRefreshArgs() {
        loadLocal(argsLocal);
        push(4);
        loadArgArray();
        arrayStore(OBJECT_TYPE);
    }


    /**
     * Generates the bytecode to push onto the operand stack a new array
     * holding the given {@link Object} values, or null if there are none.
     *
     * @param values array of objects
     * @param adviceAdapter the adapter to emit the bytecode with
     */
    public static void loadArray(Object[] values, AdviceAdapter adviceAdapter) {
        if (values == null) {
            adviceAdapter.visitInsn(Opcodes.ACONST_NULL);
            return;
        }

        if (values.length == 0) {
            adviceAdapter.visitInsn(Opcodes.ACONST_NULL);
            return;
        }

        adviceAdapter.push(values.length);
        adviceAdapter.newArray(OBJECT_TYPE);

        for (int i = 0; i < values.length; i++) {
            adviceAdapter.dup();
            adviceAdapter.push(i);
            if (values[i] == null) {
                adviceAdapter.visitInsn(Opcodes.ACONST_NULL);
            } else {
                adviceAdapter.visitLdcInsn(values[i]);
            }
            // For the Object type box emits nothing, so each value stays as loaded.
            adviceAdapter.box(OBJECT_TYPE);
            adviceAdapter.arrayStore(OBJECT_TYPE);
        }

    }


    /**
     * The array is one longer than the argument count and the last slot starts null.
     */
    private void loadArgArrayForWrapArg() {
        Type[] argumentTypes = getArgumentTypes();
        push(argumentTypes.length + 1);
        newArray(OBJECT_TYPE);
        for (int i = 0; i < argumentTypes.length; i++) {
            dup();
            push(i);
            loadArg(i);
            box(argumentTypes[i]);
            arrayStore(OBJECT_TYPE);
        }

    }

    private void loadThisOrNull() {
        // Static methods have no receiver, so null fills the this slot.
        if ((access & Opcodes.ACC_STATIC) != 0) {
            mv.visitInsn(ACONST_NULL);
        } else {
            loadThis();
        }
    }

}
