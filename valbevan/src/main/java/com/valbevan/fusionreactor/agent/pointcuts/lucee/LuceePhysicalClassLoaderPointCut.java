/*
 * Rewrites the class bytes passed to PhysicalClassLoader.loadClass(String, byte[]) so that a class
 * compiled from a Lucee page carries an SMAP source-debug entry naming that page's full file path.
 * The path comes from LuceeMixinUtils, where LuceePageSourceImplPointCut publishes it around
 * loadPhysical. swapArg builds the new byte array, and the adapter's withSwapArg targets argument
 * index 1, the byte array. swapArg returns null whenever there are no bytes, no published path, or
 * a rewrite failure. A system property, read once, switches both pointcuts on or off.
 */
package com.valbevan.fusionreactor.agent.pointcuts.lucee;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.advice.adapter.FullAdviceAdapter;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.ClassVisitor;
import com.valbevan.fusionreactor.ext.asm.ClassWriter;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

import java.mixins.fusionreactor.api.lucee.LuceeMixinUtils;

public class LuceePhysicalClassLoaderPointCut extends AbstractPointCut {

    /**
     * Boolean.parseBoolean gives true only for "true", ignoring case, so any other value disables
     * the feature, and because the field is static final, changing the property after class
     * initialization has no effect.
     */
    protected final static boolean ENABLED = 
            Boolean.parseBoolean(System.getProperty("fr.lucee.debugger.fullfilename.enabled", "true"));

    /**
     * Index 1 is the byte[] in the (String, byte[]) descriptor; swapArg and withSwapArg both use
     * it and must agree.
     */
    private static final int CLASS_BYTES_ARG_INDEX=1;

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        return "lucee/commons/lang/PhysicalClassLoader".equals(className);
    }

    @Override
    public boolean matches(ClassLoader classLoader, 
                           ClassReader classReader, 
                           Class<?> clazz, 
                           String className, 
                           int access, 
                           String name, 
                           String desc, 
                           String signature, 
                           String[] exceptions) 
    {
        return "loadClass".equals(name)
                && "(Ljava/lang/String;[B)Ljava/lang/Class;".equals(desc);
    }
    

    @Override
    public IAdvice getAdvice(final Object[] args, boolean start){

        return new AbstractAdvice(args,start){

            @Override
            public Object swapArg(Object[] args) {
            	try {
                    final byte bytes[] = PointCutUtil.getMethodArgument(args, CLASS_BYTES_ARG_INDEX);
                    if (bytes == null || bytes.length == 0) {
                        return null;
                    }
                    
                    final String fullFileName = LuceeMixinUtils.getFullFileName();
                    // With no published path there is nothing to record, so the bytes are not
                    // parsed at all.
                    if (fullFileName == null || fullFileName.isEmpty()) {
                    	return null;
                    }
                    
                    final ClassReader cr = new ClassReader(bytes);
                    // Passing the reader to the writer lets ASM copy the constant pool and
                    // unchanged methods directly, and flags of 0 mean no max-stack or frame
                    // computation.
                    final ClassWriter cw = new ClassWriter(cr, 0);
                    final ClassVisitor cv = new ClassVisitor(Opcodes.ASM9, cw) {
                        @Override
                        public void visitSource(String source, String debug) {
                            // ASM calls visitSource only when the class has a SourceFile or
                            // SourceDebugExtension attribute, so a class with neither comes out
                            // without the SMAP.
                            super.visitSource(source, createSourceDebug(source, debug, fullFileName));
                        }
                    };
                    cr.accept(cv, ClassReader.SKIP_FRAMES);
                    return cw.toByteArray();
                } catch (Throwable t) {
                    return null;
                }
            }
            
            
        };

    }

    @Override
    public Object getAdapter(ClassNode cn, 
                           MethodVisitor methodVisitor, 
                           String className, 
                           int access, 
                           String name, 
                           String desc) 
    {
        // withSwapArg ties the value returned by swapArg to the bytes argument at index 1.
        return new FullAdviceAdapter(cn, Opcodes.ASM9, methodVisitor, className, access, name, desc, this)
        		.withSwapArg(CLASS_BYTES_ARG_INDEX);
    }


    @Override
    public boolean isActive() {
        return ENABLED;
    }

    private static String createSourceDebug(String source, String debug, String fullFileName) {
        if (debug != null && !debug.isEmpty()) {
            return debug;
        }
        StringBuilder smap = new StringBuilder(128);
        final String stratum = "Java";
        smap.append("SMAP\n");
        smap.append(source).append('\n');
        smap.append(stratum).append('\n');
        smap.append("*S FusionReactor\n");
        smap.append("*F\n");
        // The "+" form puts the absolute path on the line after the file id and short name.
        smap.append("+ 1 ").append(source).append('\n');
        smap.append(fullFileName).append('\n');
        smap.append("*L\n");
        smap.append("1:1\n");
        smap.append("*E\n");
        return smap.toString();
    }

}
