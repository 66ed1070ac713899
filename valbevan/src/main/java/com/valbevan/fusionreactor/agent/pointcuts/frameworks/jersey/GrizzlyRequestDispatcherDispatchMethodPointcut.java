/*
 * Instruments Jersey request dispatch. classMatches accepts classes whose interfaces, as read from
 * the class bytes, include the com.sun.jersey RequestDispatcher or the org.glassfish
 * ResourceMethodDispatcher. matches then keeps only a dispatch method with one of two exact
 * descriptors. The advice's start lets the superclass set up the transaction, then reads the
 * resource method and the ContainerRequest reflectively to name the application and the
 * transaction and to record the URI, HTTP method and route properties. finish reads the response
 * status through a chain of private fields, records any returned Throwable, and always ends in
 * super.finish. Two static flags, set during matching or on the first call, steer all later calls.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.jersey;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.Arrays;

@SuppressWarnings("unused")
public class GrizzlyRequestDispatcherDispatchMethodPointcut extends TransactionPointCut {

    /**
     * Null until the first start call, then fixed for the whole JVM by whether that first target's
     * simple class name is CFInvoker. getMethod unboxes it, so it must be set before getMethod
     * runs.
     */
    private static Boolean isColdfusion = null;
    /**
     * Set to true by matches as soon as any dispatch method with the jakarta Response descriptor
     * is seen, and never reset, so from then on every advice instance uses the jakarta route
     * getter.
     */
    private static boolean isJakarta = false;

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        // checking if we have a dispatcher from Jersey
        if (!(Arrays.asList(classReader.getInterfaces()).contains("com/sun/jersey/spi/dispatch/RequestDispatcher") || Arrays.asList(classReader.getInterfaces()).contains("org/glassfish/jersey/server/spi/internal/ResourceMethodDispatcher"))) {
            return false;
        }
        return true;
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
        // only pick up the dispatch method
        if (!"dispatch".equals(name)) {
            return false;
        }
        // jersey 2 - the response type differs between javax and jakarta versions
        if ("(Ljava/lang/Object;Lorg/glassfish/jersey/server/ContainerRequest;)Ljavax/ws/rs/core/Response;".equals(desc)) {
            return true;
        }
        if ("(Ljava/lang/Object;Lorg/glassfish/jersey/server/ContainerRequest;)Ljakarta/ws/rs/core/Response;".equals(desc)) {
            // Recorded at instrumentation time, which always comes before any advice runs, so that
            // start can later choose the matching route getter.
            isJakarta = true;
            return true;
        }
        return false;
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        // start runs before dispatch and finish after it. In finish, args also carries the
        // returned value.
        return new TransactionAdvice(args) {
            @Override
            public void start(Object[] args) {
                // Only an Exception is swallowed here. A missing field or a null value simply
                // stops annotation partway, and the properties after that point stay unset.
                try {
                    // super.start runs first so that getTransaction can return the transaction
                    // being tracked. A null result means there is nothing to annotate.
                    super.start(args);

                    final BaseTransaction transaction = getTransaction();
                    if (transaction == null) {
                        return;
                    }

                    Object target = PointCutUtil.getTarget(args);

                    if (isColdfusion == null) {
                        // Decided from the first target only. For example, if the first target's
                        // class is CFInvoker, every later call takes the invocable and
                        // getHandlingMethod path in getMethod.
                        isColdfusion = target.getClass().getSimpleName().equals("CFInvoker");
                    }
                    // translation into jersey stuff

                    final Method method = getMethod(target);
                    final Class<?> declaringClass = method.getDeclaringClass();
                    final String methodName = method.getName();
                    final Class<?> returnType = method.getReturnType();

                    // Index 1 is the ContainerRequest, because both descriptors accepted by
                    // matches take an Object and then a ContainerRequest.
                    Object containerRequest = PointCutUtil.getMethodArgument(args, 1);
                    // httpMethod and encodedRelativePath are read as fields by name, not through
                    // the request's methods.
                    final String webMethod = Reflection.castGetField("httpMethod", containerRequest);
                    final Object encodedPath = Reflection.castGetField("encodedRelativePath", containerRequest);

                    URI baseUri = Reflection.castCallMethod("getBaseUri", null, containerRequest, null);
                    URI requestUri = Reflection.castCallMethod("getRequestUri", null, containerRequest, null);

                    // Every slash is stripped from the base URI path, so a base path of /api/
                    // gives api and /a/b/ gives ab.
                    String appName = processAppName(baseUri.getPath());

                    ITransit transit = AgentImplementationHook.getTransit();
                    // Naming is skipped when no transit is registered, but the description and
                    // properties below are still set.
                    if (transit != null) {
                        RequestDispatcherDispatchMethodPointcut.nameApplication(appName, containerRequest, containerRequest, transit, transaction);
                        RequestDispatcherDispatchMethodPointcut.nameTransaction(declaringClass, method, transit, transaction);
                    }

                    transaction.setDescription(WebApplicationPointCut.removeQuery(requestUri.toString()));
                    // webMethod is upper-cased both here and for the property, so a null
                    // httpMethod ends start through the catch before any properties are set.
                    transaction.setSubFlavour(webMethod.toUpperCase());

                    transaction.setPropertyUnsafe("methodName", methodName);
                    transaction.setPropertyUnsafe("declaringClass", declaringClass.getName());
                    transaction.setPropertyUnsafe("returnType", returnType.getName());
                    transaction.setPropertyUnsafe("webMethod", webMethod.toUpperCase());
                    transaction.setPropertyUnsafe("encodedPath", encodedPath);

                    // The getter is chosen by the static flag, so once any jakarta dispatch method
                    // has matched, this branch is taken for every call.
                    if (isJakarta) {
                        ContainerRequestJakartaRouteGetter.GETTER.updateSpanWithRouteInfo(transaction, containerRequest);
                    } else {
                        ContainerRequestRouteGetter.GETTER.updateSpanWithRouteInfo(transaction, containerRequest);
                    }
                } catch (Exception ignored) {}
            }

            @Override
            public void finish(Object[] args) {
                // Errors are printed rather than rethrown. The finally block means super.finish
                // runs after every path, including the early returns.
                try {
                    final BaseTransaction transaction = getTransaction();
                    if (transaction == null) {
                        return;
                    }

                    // This is the same argument index as in start. Its fields responseWriter, then
                    // grizzlyResponse, then response are followed to an object whose getStatus
                    // supplies the code.
                    final Object webAppContext = PointCutUtil.getMethodArgument(args, 1);
                    final Object responseWriter = Reflection.getFieldValue("responseWriter", webAppContext);
                    final Object grizzlyResponse = Reflection.getFieldValue("grizzlyResponse", responseWriter);
                    final Object httpResponse = Reflection.getFieldValue("response", grizzlyResponse);
                    final Object httpStatus = Reflection.callMethod("getStatus", null, httpResponse, null);
                    // The status property is set only when the reflective call returned a value.
                    // Otherwise the Throwable branch below may fill in 500.
                    if (httpStatus != null) {
                        transaction.setPropertyUnsafe("status", httpStatus);
                    }

                    // Only a returned Throwable matters from here on. A null or ordinary return
                    // value ends finish once the status has been recorded.
                    Object obj = PointCutUtil.getReturnedValue(args);
                    if (obj == null) {
                        return;
                    }

                    if (!(obj instanceof Throwable)) {
                        return;
                    }

                    Throwable t = (Throwable) obj;
                    // MappableException is matched by exact class name, not instanceof, and
                    // replaced by its cause, which is null if no cause was set.
                    if (obj.getClass().getName().equals("org.glassfish.jersey.server.internal.process.MappableException")) {
                        // unwrap to the underlying cause
                        Throwable cause = t.getCause();
                        transaction.setTrappedThrowable(cause);
                    } else {
                        transaction.setTrappedThrowable(t);
                    }

                    // if ex, then make sure there is an error
                    if (httpStatus == null) {
                        // The default of 500 applies only when a Throwable came back and no status
                        // could be read.
                        transaction.setPropertyUnsafe("status", 500);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    super.finish(args);
                }
            }

            @Override
            public String getFlavor(Object[] args) {
                return "Jersey";
            }

            @Override
            public boolean canBeARecursiveSubTransaction() {
                return true;
            }
        };
    }

    private String processAppName(String path) {
        return path.replace("/", "");
    }

    /**
     * Resolves the resource Method. Normally this is the field named method, found by searching up
     * the target's class hierarchy. When isColdfusion holds, it is the result of calling
     * getHandlingMethod on the target's invocable field.
     */
    private Method getMethod(Object target) {
        if (!isColdfusion) {
            return Reflection.castGetDeclaredFieldRecursive("method", target);
        } else {
            Object invocable = Reflection.getFieldValue("invocable", target);
            return Reflection.castCallMethod("getHandlingMethod", null, invocable, null);
        }
    }

    @Override
    public boolean isActive() {
        return true;
    }
}
