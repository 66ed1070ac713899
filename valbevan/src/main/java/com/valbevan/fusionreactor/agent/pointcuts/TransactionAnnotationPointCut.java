package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.advice.adapter.DefaultAdviceAdapter;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.AnnotationVisitor;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.ClassVisitor;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.tree.AnnotationNode;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;
import com.valbevan.fusionreactor.ext.asm.tree.MethodNode;

import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs each method annotated with OpenTelemetry's {@code @WithSpan} inside a span: a
 * "SpanAnnotation" tracing transaction opened by {@link Management#startSpan} on entry, with the
 * annotation's value as span name and its kind, and ended by {@link Management#endSpan} on exit.
 */
public class TransactionAnnotationPointCut extends AbstractPointCut {

    /**
     * Class-file descriptor of the annotation type, the form ASM reports in visitAnnotation and
     * AnnotationNode.desc.
     */
    private static final String WITH_SPAN = "Lio/opentelemetry/instrumentation/annotations/WithSpan;";

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        // A class with no annotated method is skipped before any of its methods is checked.
        return !annotatedMethods(classReader).isEmpty();
    }

    /**
     * The class bytes are parsed again for each method checked; the set is rebuilt, not cached.
     */
    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name,
                           String desc, String signature, String[] exceptions) {
        // the advice adapter cannot wrap a constructor body
        return !name.startsWith("<") && annotatedMethods(classReader).contains(name + desc);
    }

    /**
     * @return name + descriptor of each method carrying the annotation
     */
    private static Set<String> annotatedMethods(ClassReader classReader) {
        Set<String> methods = new HashSet<>();
        // Only method annotations are read, so code, debug info and frames are skipped. Visible
        // and invisible annotations both count here, while getAdapter reads only
        // visibleAnnotations, so an invisible one gets the default name and kind.
        classReader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String annotationDesc, boolean visible) {
                        if (WITH_SPAN.equals(annotationDesc)) {
                            // The key is name plus descriptor, e.g. "run()V", so overloads are
                            // told apart.
                            methods.add(name + desc);
                        }
                        // The annotation's values are not read here; only its presence matters.
                        return null;
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return methods;
    }

    /**
     * Hands the span name (null when the annotation gives none) and kind to the advice as properties.
     */
    @Override
    public Object getAdapter(ClassNode cn, MethodVisitor methodVisitor, String className, int access, String name, String desc) {
        // Index 0 is the span name and index 1 the kind, the order start() reads them in.
        final Object[] properties = {null, "INTERNAL"};
        for (MethodNode method : cn.methods) {
            if (method.name.equals(name) && method.desc.equals(desc) && method.visibleAnnotations != null) {
                for (AnnotationNode annotation : method.visibleAnnotations) {
                    if (WITH_SPAN.equals(annotation.desc) && annotation.values != null) {
                        readValues(annotation.values, properties);
                    }
                }
            }
        }
        return new DefaultAdviceAdapter(cn, Opcodes.ASM9, methodVisitor, className, access, name, desc, this) {
            @Override
            protected Object[] getProperties() {
                return properties;
            }
        };
    }

    private static void readValues(List<Object> values, Object[] properties) {
        // Values alternate name and value, e.g. ["value", "load", "kind", {descriptor, "SERVER"}];
        // the i + 1 bound skips a trailing unpaired entry.
        for (int i = 0; i + 1 < values.size(); i += 2) {
            Object value = values.get(i + 1);
            // An empty name is ignored, so properties[0] stays null.
            if ("value".equals(values.get(i)) && !"".equals(value)) {
                properties[0] = value;
            } else if ("kind".equals(values.get(i)) && value instanceof String[]) {
                // an enum value is kept as {descriptor, constant name}
                properties[1] = ((String[]) value)[1];
            }
        }
    }

    @Override
    public IAdvice getAdvice(Object[] args) {
        return new AbstractAdvice(args) {
            // No initializer: start runs inside the super constructor.
            private ITransaction span;

            @Override
            public void start(Object[] args) {
                // This is the array returned by the adapter's getProperties; element 0 may be
                // null.
                Object[] properties = (Object[]) args[5];
                // The class name is turned into slash form, e.g. com.a.B becomes com/a/B.
                span = Management.startSpan(PointCutUtil.getTargetClass(args).getName().replace('.', '/'), PointCutUtil.getMethodName(args),
                        PointCutUtil.getMethodDescription(args), (String) properties[0], (String) properties[1]);
            }

            @Override
            public void finish(Object[] args) {
                Management.endSpan(span);
            }

            @Override
            public void error(Object[] args) {
                // span is null when startSpan returned null; the throwable is then not attached,
                // but endSpan still runs.
                if (span != null) {
                    span.setTrappedThrowable(PointCutUtil.getThrowable(args));
                }
                Management.endSpan(span);
            }
        };
    }
}
