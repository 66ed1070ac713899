package com.valbevan.fusionreactor.ext.asm.tree;

import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;

import java.util.Map;

/**
 * An IINC instruction.
 */
public class IincInsnNode extends AbstractInsnNode {

  /**
   * Index of the local variable to be incremented.
   */
  public int var;

  /**
   * Amount to increment the local variable by.
   */
  public int incr;

  /**
   * The IINC opcode is fixed here; only the local index and increment vary.
   */
  public IincInsnNode(int var, int incr) {
    super(Opcodes.IINC);
    this.var = var;
    this.incr = incr;
  }

  @Override
  public int getType() {
    return IINC_INSN;
  }

  @Override
  public void accept(MethodVisitor methodVisitor) {
    methodVisitor.visitIincInsn(var, incr);
    // Annotations are visited after the instruction so they attach to it.
    acceptAnnotations(methodVisitor);
  }

  @Override
  public AbstractInsnNode clone(Map<LabelNode, LabelNode> labels) {
    // Labels are not used because IINC refers to none; only annotations are copied.
    return new IincInsnNode(var, incr).cloneAnnotations(this);
  }
}
