package com.valbevan.fusionreactor.agent.pointcuts.frameworks.jersey;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.ApplicationName;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TransactionName;

import java.lang.reflect.Method;

/**
 * Naming helpers of the Jersey dispatch pointcuts. (The Jersey 1 dispatch pointcut itself is not
 * part of this agent; only these helpers, which the Grizzly dispatch pointcut calls, are.)
 */
public class RequestDispatcherDispatchMethodPointcut {

  /**
   * Names the transaction's application; an empty name is left out.
   */
  public static void nameApplication(String appName, Object request, Object containerRequest, ITransit transit, BaseTransaction transaction) {
    // A null or empty name leaves the transaction's current application name as it is. The request
    // and container request are not read.
    if (appName != null && !appName.isEmpty()) {
      transit.getApplicationNamingService().setApplicationName(transaction, appName, ApplicationName.Source.DEFAULT);
    }
  }

  /**
   * Names the transaction after the resource method, as "SimpleClassName.method".
   */
  public static void nameTransaction(Class<?> declaringClass, Method method, ITransit transit, BaseTransaction transaction) {
    // For a method "get" declared by a class UserResource, the name is "UserResource.get". An
    // anonymous class has an empty simple name, which gives ".get".
    transit.getTransactionNamingService().setTransactionName(transaction, declaringClass.getSimpleName() + "." + method.getName(),
        TransactionName.Source.FRAMEWORK);
  }
}
