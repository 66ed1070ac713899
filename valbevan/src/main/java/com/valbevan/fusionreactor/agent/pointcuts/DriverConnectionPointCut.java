package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.advice.adapter.DefaultAdviceAdapter;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;
import com.valbevan.fusionreactor.jdbc.mixin.FRDriver;

import java.lang.reflect.Proxy;
import java.management.fusionreactor.ITransactionFactory;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.jdbc.IFRDriver;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Joins JDBC tracking to every {@code java.sql.Driver}: the connection that {@code connect} returns
 * goes through the transaction factory's {@code createJdbcDriverProxy}, and the application gets
 * the tracked connection in its place. Connections from DriverManager and from data sources are
 * covered alike, as both reach a driver's connect.
 */
public class DriverConnectionPointCut extends AbstractPointCut {

    /**
     * Descriptor of connect(String, Properties) returning Connection, compared exactly in both
     * classMatches and matches.
     */
    private static final String CONNECT_DESC = "(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;";

    /**
     * ISO-8859-1 maps every byte to one char and never fails, so the raw class bytes can be
     * searched for the plain ASCII descriptor.
     */
    @Override
    @SuppressWarnings("deprecation")
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        // Only a class naming connect's descriptor can declare it; the hierarchy is read for those alone.
        return new String(classReader.b, StandardCharsets.ISO_8859_1).contains(CONNECT_DESC)
                && PointCutUtil.implementsInterface(classReader, "java/sql/Driver", loader);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc,
                           String signature, String[] exceptions) {
        return name.equals("connect") && desc.equals(CONNECT_DESC);
    }

    @Override
    public Object getAdapter(ClassNode cn, MethodVisitor methodVisitor, String className, int access, String name, String desc) {
        return new DefaultAdviceAdapter(cn, Opcodes.ASM9, methodVisitor, className, access, name, desc, this).withSwapReturn();
    }

    @Override
    public IAdvice getAdvice(Object[] args) {
        return new AbstractAdvice(args) {
            @Override
            public Object swapReturn(Object[] args) {
                // Read after connect has returned, so this slot holds the driver's connection or
                // null.
                Object connection = PointCutUtil.getReturnedValue(args);
                // In the test below, isProxyClass comes before getInvocationHandler, which throws
                // IllegalArgumentException for an object that is not a proxy.
                ITransactionFactory factory = Management.getTransactionFactory();
                // A driver that is not asked for this URL returns null; one that delegates to
                // another driver's connect gets back a connection that is already tracked.
                if (connection == null || factory == null
                        || (Proxy.isProxyClass(connection.getClass()) && Proxy.getInvocationHandler(connection) instanceof FRDriver)) {
                    return null;
                }
                // Argument 0 is the URL and argument 1 the Properties, in the order given by
                // CONNECT_DESC.
                IFRDriver driver = factory.createJdbcDriverProxy(PointCutUtil.getMethodArgument(args, 0),
                        PointCutUtil.<Properties>getMethodArgument(args, 1), connection);
                // A null proxy from the factory is passed on, the same as the early return above.
                return driver == null ? null : driver.getConnection();
            }
        };
    }
}
