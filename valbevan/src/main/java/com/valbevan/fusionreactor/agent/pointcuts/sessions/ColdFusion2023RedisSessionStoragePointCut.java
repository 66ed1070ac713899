package com.valbevan.fusionreactor.agent.pointcuts.sessions;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.plugin.coldfusion.ColdFusionSessionsTracker;

/**
 * Pointcut that instruments the session tracker so the sessions plugin learns when ColdFusion
 * hands it a Redis-backed session storage.
 */
public class ColdFusion2023RedisSessionStoragePointCut extends AbstractPointCut {
  /**
   * Checks whether the class matches the PointCut or not.
   *
   * @param className       The name of the class in question
   * @param classReader     A class reader if provided
   * @param classBeingRedefined     A class being redefined. Can be null
   * @param loader          The loader that loaded this class
   * @return Whether the class matches the PointCut or not
   */
  @Override public boolean classMatches(String className, ClassReader classReader,
      Class<?> classBeingRedefined, ClassLoader loader) {
    // Matches on the internal slash-separated class name, so only this exact class is
    // instrumented.
    return "coldfusion/runtime/SessionTracker".equals(className);
  }

  /**
   * Performs checks to see if matcher applies to this method in the class.
   *
   * @param classLoader the loader for the class
   * @param classReader A reader that has load the class
   * @param clazz   the Class being inspected
   * @param className   The name of the class
   * @param access      The access controls on the method
   * @param name        The name of the method
   * @param desc        The arguments and return type of the method. See
   *                    {@link org.objectweb.asm.Type} for more info
   * @param signature   The signature used to define this method.
   *                    see: <a
   *                    href="http://download.oracle.com/javase/6/docs/technotes/guides/jpda/jvmti
   *                    .html#GenericSignature"/>here
   * @param exceptions  The list of exceptions thrown by this method
   * @return Whether this method matches the PointCut.
   */
  @Override public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name,
      String desc, String signature, String[] exceptions) {
    // Both name and descriptor must match; an overload of initSessionStorage with other parameters
    // is ignored.
    return "initSessionStorage".equals(name) && "(Lcoldfusion/runtime/session/SessionStorage;)V".equals(desc);
  }

  /**
   * Creates the Advice that will be applied to the matched PointCut.
   *
   * @param args any args that should be provided to the getAdvice
   * @return Returns the created Advice
   */
  @Override public IAdvice getAdvice(Object[] args) {
    return new AbstractAdvice(args) {
      /**
       * This method will be called before the method is executed.
       *
       * @param args Any args that have been passed to the advice via {@link
       *             com.valbevan.fusionreactor.agent.pointcuts.IPointCut#getAdvice(Object[])}.
       */
      @Override public void start(Object[] args) {
        // Any failure is swallowed so advice errors never propagate into the instrumented
        // ColdFusion method.
        try{
          // Argument 0 is the SessionStorage passed to initSessionStorage.
          Object sessionStorage = PointCutUtil.getMethodArgument(args, 0);
          if(sessionStorage == null)
            return;

          // Compared by class name string, so the agent needs no compile-time dependency on the
          // ColdFusion Redis class; subclasses with other names do not match.
          if(sessionStorage.getClass().getName().equals("coldfusion.session.external.RedisSessionStorage")){
            PointCutUtil.debugLogException("RedisSessionStorage detected", null);
            // Only ever set to true here; storage of any other type leaves the earlier flag value
            // untouched.
            ColdFusionSessionsTracker.setRedisSessionStore(true);
          }
        }catch(Throwable e){
        }
      }
    };
  }
}
