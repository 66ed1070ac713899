package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TrackedTransaction;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.util.regex.Pattern;

/**
 * A pointcut the user defines ("classRegex@methodRegex@flavor"): every method whose name matches
 * the method regex, in a class whose dotted name matches the class regex, runs inside a
 * transaction of that flavour. Constructors and static initialisers are never matched.
 * <p>
 * Each definition is its own advice factory, registered under {@link #getPointCutName()}.
 */
public class UserDefinedTransactionPointCut extends AbstractPointCut {

    private final Pattern classPattern;
    private final Pattern methodPattern;
    protected final String flavor;
    protected final boolean tracked;
    private final String name;

    /**
     * @throws java.util.regex.PatternSyntaxException when a regex is invalid
     */
    public UserDefinedTransactionPointCut(String classRegex, String methodRegex, String flavor, boolean tracked) {
        // Compiled once, so an invalid pattern fails when the definition is built rather than on
        // every match.
        this.classPattern = Pattern.compile(classRegex);
        this.methodPattern = Pattern.compile(methodRegex);
        this.flavor = flavor;
        this.tracked = tracked;
        // Example: classRegex com.a.*, methodRegex do.*, flavor Job and tracked give
        // "<class>:com.a.*@do.*@Job@tracked". Any differing part, or a subclass, yields a distinct
        // name.
        this.name = getClass().getName() + ":" + classRegex + "@" + methodRegex + "@" + flavor + (tracked ? "@tracked" : "");
    }

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        // Class names arrive in slash form and are dotted first, so the user writes the regex
        // against names like com.a.B. It must match the whole name, not just a part of it.
        return classPattern.matcher(className.replace('/', '.')).matches();
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name,
                           String desc, String signature, String[] exceptions) {
        // Names starting with < are <init> and <clinit>. The method regex must match the whole
        // name.
        return !name.startsWith("<") && methodPattern.matcher(name).matches();
    }

    @Override
    public IAdvice getAdvice(Object[] args) {
        return new TransactionAdvice(args) {
            @Override
            public void start(Object[] args) {
                // super.start opens the transaction first, so describe has one to name.
                super.start(args);
                describe(getTransaction(), args);
            }

            @Override
            protected BaseTransaction createTransaction(String flavor) {
                return newTransaction(flavor);
            }

            @Override
            public String getFlavor(Object[] args) {
                return flavor;
            }
        };
    }

    /**
     * Builds and starts a transaction of the flavour, tracked when the definition says so.
     */
    protected BaseTransaction newTransaction(String flavor) {
        return tracked ? new TrackedTransaction(flavor, true, true) : new BaseTransaction(flavor, true, true);
    }

    /**
     * Describes the transaction as "dotted.ClassName.method".
     */
    protected static void describe(BaseTransaction transaction, Object[] args) {
        Class<?> targetClass = PointCutUtil.getTargetClass(args);
        // If either the transaction or the target class is null, the description is left unset.
        if (transaction != null && targetClass != null) {
            transaction.setDescription(targetClass.getName() + "." + PointCutUtil.getMethodName(args));
        }
    }

    @Override
    public String getPointCutName() {
        return name;
    }
}
