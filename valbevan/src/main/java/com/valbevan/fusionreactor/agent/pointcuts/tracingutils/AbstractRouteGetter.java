/*
 * Adds templated route details to the tracked span of a transaction, with subclasses pulling the
 * route template and its path variables out of a request. updateSpanWithRouteInfo renames the span
 * to the route, then copies path variables as span attributes. Any thrown error clears the shared
 * static switch, which stops route lookups for every subclass until setRouteEnabled(true) is
 * called.
 */
package com.valbevan.fusionreactor.agent.pointcuts.tracingutils;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;

import java.management.fusionreactor.ITraceAPIWrapper;
import java.management.fusionreactor.ITrackedSpan;
import java.management.fusionreactor.Management;
import java.util.Map;

public abstract class AbstractRouteGetter {
  /**
   * Static and not final, so one failure in any subclass turns route lookup off for all of them.
   */
  public static boolean getTemplatedRoute = Boolean.parseBoolean(System.getProperty("fr.observability.trace.attributes.route.templated.enabled", "true"));
  private static final boolean ADD_TEMPLATED_PATH_PARAMETERS = Boolean.parseBoolean(System.getProperty("fr.observability.trace.attributes.route.templated.parameters.enabled", "true"));

  public void updateSpanWithRouteInfo(BaseTransaction txn, Object request){
    try {
      // check switch and if we have something to query
      if(!getTemplatedRoute || txn == null || request == null)
        return;

      // only query if this agent has APIWrapper support and if there is a tracedSpan available to update
      ITraceAPIWrapper tracesAPIWrapper = Management.getTracesAPIWrapper();
      if(tracesAPIWrapper == null)
        return;

      String route = getTemplatedRoute(request);
      if(route == null || route.isEmpty())
        return;

      // The span belongs to the transaction chosen by getRelevantTransaction, which is not always
      // the one passed in.
      ITrackedSpan trackedSpan = tracesAPIWrapper.getTrackedSpan(getRelevantTransaction(txn));
      if(trackedSpan == null)
        return;

      trackedSpan.updateSpanName(route);

      // if path parameters not wanted, we will return now
      if(!ADD_TEMPLATED_PATH_PARAMETERS)
        return;

      Map<String, String> templatePathParameters = getTemplateVariables(request);
      if(templatePathParameters == null || templatePathParameters.isEmpty())
        return;

      for(Map.Entry<String, String> templatePath: templatePathParameters.entrySet()) {
        String key = templatePath.getKey();
        String value = templatePath.getValue();
        // Entries with a null or empty key or value are skipped rather than written as blank
        // attributes.
        if(key != null && !key.isEmpty() && value != null && !value.isEmpty())
          trackedSpan.setPathParameterAttribute(key, value);
      }

    } catch (Throwable t) {
      setRouteEnabled(false);
      PointCutUtil.debugLogException("Error occurred whilst getting route from request. Span route getting disabled.", t);
    }
  }

  protected void setRouteEnabled(boolean enable){
    getTemplatedRoute = enable;
  }

  protected abstract String getTemplatedRoute(Object request) throws Throwable;

  protected abstract Map<String, String> getTemplateVariables(Object request) throws Throwable;

  protected BaseTransaction getRelevantTransaction(BaseTransaction txn){
    // A parent whose flavor is "WebRequest" wins; otherwise the master transaction is used, and
    // txn itself only when there is no master.
    return txn.getParent() != null && txn.getParent().getFlavor().equals("WebRequest") ?
        txn.getParent():
        txn.getMasterTransaction() == null ?
            txn :
            txn.getMasterTransaction();
  }
}
