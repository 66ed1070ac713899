package com.valbevan.fusionreactor.jdbc.mixin;

import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.mixins.fusionreactor.api.jdbc.IFRDriver;
import java.mixins.fusionreactor.api.jdbc.IFRPreparedStatement;
import java.mixins.fusionreactor.api.jdbc.IFRResultSet;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

/**
 * The tracking side of a connection opened through a JDBC driver: it holds the connection's
 * {@link FRConnectionMetaData}, which the connection's statements are tracked against, and hands
 * the application a proxy of the driver's connection. Each statement made from the proxy is a
 * proxy too, tracked by an {@link FRStatement}, and so is each result set it returns, by an
 * {@link FRResultSet}. Every call reaches the driver's own object, with its results and exceptions.
 */
public class FRDriver implements IFRDriver, InvocationHandler {
  private final FRConnectionMetaData metaData;
  private final Connection connection;
  private final Object proxy;

  public FRDriver(String url, Properties properties, Connection connection) {
    // A connection opened through a driver has no data source name.
    this.metaData = new FRConnectionMetaData("", url, properties, connection); //$NON-NLS-1$
    this.connection = connection;
    // The handler escapes into the proxy here; every field invoke reads is already set.
    this.proxy = proxy(connection, this);
  }

  @Override
  public Object getConnection() {
    return proxy;
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    // The driver's own call runs first; tracking only wraps what it returned.
    Object result = call(connection, proxy, method, args);
    if (result instanceof Statement) {
      // createStatement, prepareStatement or prepareCall; the last two carry their SQL first.
      boolean prepared = result instanceof PreparedStatement;
      // Every prepareStatement and prepareCall form takes the SQL as its first argument;
      // createStatement returns no PreparedStatement.
      FRStatement tracking = prepared ? new Prepared((String) args[0], metaData) : new FRStatement(null, metaData);
      return proxy(result, new TrackedStatement(tracking, (Statement) result, prepared ? (String) args[0] : null, proxy));
    }
    return result;
  }

  /**
   * A proxy with every public interface of the target's class, so casts to the driver's own
   * interfaces and {@code unwrap} still work; the target itself when no proxy can be made.
   */
  static Object proxy(Object target, InvocationHandler handler) {
    Set<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
    // Superclasses are walked too, as getInterfaces lists only the interfaces a class declares
    // itself.
    for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
      collectPublicInterfaces(c, interfaces);
    }
    try {
      return Proxy.newProxyInstance(target.getClass().getClassLoader(), interfaces.toArray(new Class<?>[0]), handler);
    } catch (RuntimeException e) {
      FusionLoggerServiceHook.getLogger().log(Level.FINE, "JDBC object left untracked: " + target.getClass().getName(), e); //$NON-NLS-1$
      return target;
    }
  }

  private static void collectPublicInterfaces(Class<?> type, Set<Class<?>> interfaces) {
    for (Class<?> i : type.getInterfaces()) {
      // Only public interfaces are kept, as newProxyInstance requires all non-public ones to come
      // from one package; their super-interfaces are still collected.
      if (Modifier.isPublic(i.getModifiers())) {
        interfaces.add(i);
      }
      collectPublicInterfaces(i, interfaces);
    }
  }

  /**
   * Calls the driver's own object. A proxy equals only itself, as the driver's objects do.
   */
  static Object call(Object target, Object proxy, Method method, Object[] args) throws Throwable {
    // Otherwise target.equals(proxy) would be false even when a proxy is compared with itself.
    if (method.getName().equals("equals") && method.getParameterCount() == 1 && method.getParameterTypes()[0] == Object.class) { //$NON-NLS-1$
      return proxy == args[0];
    }
    try {
      return method.invoke(target, args);
    } catch (InvocationTargetException e) {
      // Rethrows the driver's own exception, such as its SQLException, rather than the reflection
      // wrapper.
      throw e.getCause();
    }
  }

  /** The tracking side of a prepared or callable statement. */
  static class Prepared extends FRStatement implements IFRPreparedStatement {
    Prepared(String sql, FRConnectionMetaData metaData) {
      super(sql, metaData);
    }
  }

  /** A tracking step; its failure is logged and never reaches the application. */
  private interface Step {
    void run() throws Throwable;
  }

  /**
   * Catches Throwable, Errors included, so tracking never breaks the driver call it surrounds.
   */
  static void track(Step step) {
    try {
      step.run();
    } catch (Throwable t) {
      FusionLoggerServiceHook.getLogger().log(Level.FINE, "JDBC tracking failed", t); //$NON-NLS-1$
    }
  }

  /**
   * Joins one statement to its {@link FRStatement}: executions, binds, batches, result sets and
   * close.
   */
  private static class TrackedStatement implements InvocationHandler {
    private final FRStatement tracking;
    private final Statement statement;
    private final String sql;
    private final Object connection;

    TrackedStatement(FRStatement tracking, Statement statement, String sql, Object connection) {
      this.tracking = tracking;
      this.statement = statement;
      this.sql = sql;
      this.connection = connection;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      String name = method.getName();
      Object result;
      if (name.startsWith("execute")) { //$NON-NLS-1$
        // Statement's execute forms take the SQL first; a prepared statement's is its own.
        String executed = args != null && args.length > 0 && args[0] instanceof String ? (String) args[0] : sql;
        // Started before the driver call, so the timing covers it.
        track(() -> tracking.commonExecuteStart(executed));
        try {
          result = call(statement, proxy, method, args);
        } catch (Throwable t) {
          // Recorded on the execution, then rethrown to the application unchanged.
          track(() -> tracking.setTrappedThrowable(t));
          throw t;
        } finally {
          // In finally, so the execution ends even when the driver throws.
          track(tracking::commonExecuteEnd);
          // The driver empties its batch once it has run, with or without success.
          if (name.endsWith("Batch")) { //$NON-NLS-1$
            tracking.clearBatch();
          }
        }
      } else {
        // The driver call comes first, so a bind or batch entry is recorded only when the driver
        // accepted it.
        result = call(statement, proxy, method, args);
        if (name.equals("addBatch")) { //$NON-NLS-1$
          // A prepared statement's batch row is its own SQL, with the binds it holds when it runs.
          tracking.addBatchStatement(args == null ? sql : (String) args[0]);
        } else if (name.equals("clearBatch")) { //$NON-NLS-1$
          tracking.clearBatch();
        } else if (name.equals("clearParameters")) { //$NON-NLS-1$
          tracking.bindArgumentValues.clear();
        } else if (tracking instanceof IFRPreparedStatement && name.startsWith("set") && args != null && args.length > 1 && args[0] instanceof Integer) { //$NON-NLS-1$
          tracking.bindArgumentValues.put((Integer) args[0], bindText(name, args[1]));
        } else if (name.equals("close")) { //$NON-NLS-1$
          track(tracking::close);
        } else if (name.equals("getConnection")) { //$NON-NLS-1$
          // Returns the tracked connection proxy, so statements made from it stay tracked.
          return connection;
        }
      }
      // Any result set returned is wrapped, from executeQuery as much as from getResultSet.
      if (result instanceof ResultSet) {
        IFRResultSet resultSet = tracking.createResultSet(result);
        // Null leaves the result set unwrapped and unregistered.
        if (resultSet != null) {
          tracking.registerResultSet(result);
          return proxy(result, (InvocationHandler) resultSet);
        }
      }
      return result;
    }

    /**
     * A bind value as the SQL shows it: numbers, booleans and null as they are, the rest quoted.
     */
    private static String bindText(String setter, Object value) {
      if (value == null || setter.equals("setNull")) { //$NON-NLS-1$
        return "null"; //$NON-NLS-1$
      }
      // 42 gives 42, true gives true, and "abc" gives 'abc'.
      return value instanceof Number || value instanceof Boolean ? String.valueOf(value) : "'" + value + "'"; //$NON-NLS-1$ //$NON-NLS-2$
    }
  }
}
