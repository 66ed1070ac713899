/*
 * Traces calls to `service` on Jersey's `GrizzlyHttpContainer` as "WebRequest" transactions. On
 * `start`, trace context is extracted from the request argument (index 0) before
 * `TransactionAdvice` starts the transaction. Scheme, secure flag, URL parts, protocol, method,
 * client details, headers and content length are then copied into transaction properties by
 * walking reflective field paths into the Grizzly request. On `finish`, status, content type,
 * length and commit state are read from the response argument (index 1) before `super.finish`.
 * `parseRequestUri` builds the URL and servlet path and parses the query string. `isActive` always
 * returns true.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.jersey;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.management.fusionreactor.Management;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class GrizzlyContainerServicePointCut extends TransactionPointCut {

  @Override
  public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
    return className.equals("org/glassfish/jersey/grizzly2/httpserver/GrizzlyHttpContainer");
  }

  @Override
  public boolean matches(ClassLoader classLoader, ClassReader classReader,
      Class<?> clazz, String className, int access,
      String name, String desc,
      String signature, String[] exceptions) {
    return name.equals("service");
  }

  @Override
  public TransactionAdvice getAdvice(final Object[] args) {
    return new TransactionAdvice(args) {
      @Override
      public void start(Object[] args) {
        try {
          Object request = PointCutUtil.getMethodArgument(args, 0);
          try {
            // Extraction runs before `super.start`. Its failures are swallowed in their own catch,
            // so a failed extraction never stops the transaction from starting.
            Management.getTraceInjector().extract(request);
          } catch (Throwable ignore) {
          }
          super.start(args);
          // `super.start` may leave no transaction. In that case no request details are recorded.
          BaseTransaction transaction = this.getTransaction();
          if (transaction == null) {
            return;
          }
          String scheme = Reflection.castGetDeclaredFieldRecursiveByPath("scheme", request);
          if (scheme != null) {
            transaction.setPropertyUnsafe("Request/Scheme", scheme);
          }
          Boolean secure = Reflection.castGetDeclaredFieldRecursive("secure", request);
          if (secure != null) {
            transaction.setPropertyUnsafe("Request/Secure", secure);
          }
          parseRequestUri(request, scheme, transaction);
          Object contextPath = Reflection.castGetDeclaredFieldRecursiveByPath("contextPath/path", request);
          if (contextPath != null) {
            transaction.setPropertyUnsafe("Request/ContextPath", contextPath);
          }
          String decodeProtocol = Reflection.castGetDeclaredFieldRecursiveByPath("request/parsedProtocol/protocolString", request);
          if (decodeProtocol != null) {
            transaction.setPropertyUnsafe("Request/Protocol", decodeProtocol);
          }
          // The method bytes are turned into text such as "GET" and used both as the sub flavour
          // and as the "Request/Method" property.
          Object method = Reflection.castGetDeclaredFieldRecursiveByPath("request/methodC/byteChunk", request);
          if (method != null) {
            transaction.setSubFlavour(String.valueOf(method));
            transaction.setPropertyUnsafe("Request/Method", String.valueOf(method));
          }
          Object realRequest = Reflection.castGetDeclaredFieldRecursive("request", request);
          Object remoteAddress = Reflection.castCallMethodRecursive("getRemoteAddress", null, realRequest, null);
          if (remoteAddress != null) {
            transaction.setPropertyUnsafe("ClientAddress", remoteAddress.toString());
          }

          Object remotePort = Reflection.castCallMethodRecursive("getRemotePort", null, realRequest, null);
          if (remotePort != null) {
            transaction.setPropertyUnsafe("ClientPort", remotePort);
          }
          Object remoteHostName = Reflection.castCallMethodRecursive("getRemoteHost", null, realRequest, null);
          if (remoteHostName != null && !remoteHostName.toString().equals(remoteAddress.toString())) {
            transaction.setPropertyUnsafe("ClientHostName", remoteHostName);
          }
          // Each header with both a name and a value becomes "Request/Header/<name>". A name
          // matching "cookie" in any case is also copied to "Request/Cookies". Names are collected
          // in order, so a repeated header name appears twice in "Request/HeaderNames".
          Object[] headers = Reflection.castGetDeclaredFieldRecursiveByPath("request/headers/headers", request);
          if (headers != null && headers.length > 0) {
            Vector<String> keys = new Vector<>();
            for (Object header : headers) {
              Object key = Reflection.castGetDeclaredFieldRecursiveByPath("nameB/byteChunk", header);
              Object value = Reflection.castGetDeclaredFieldRecursiveByPath("valueB/byteChunk", header);
              if (value != null && key != null) {
                if (String.valueOf(key).equalsIgnoreCase("cookie")) {
                  transaction.setPropertyUnsafe("Request/Cookies", String.valueOf(value));
                }
                transaction.setPropertyUnsafe("Request/Header/" + String.valueOf(key), String.valueOf(value));
                keys.add(String.valueOf(key));
              }
            }

            transaction.setPropertyUnsafe("Request/HeaderNames", keys);
          }
          Long requestLength = Reflection.castGetDeclaredFieldRecursiveByPath("request/contentLength", request);
          // Only lengths that fit in an int are stored. A length of 3,000,000,000 is dropped,
          // while a negative length such as -1 passes the check and is stored.
          if (requestLength != null && requestLength <= Integer.MAX_VALUE) {
            transaction.setPropertyUnsafe("Request/ContentLength", requestLength.intValue());
          }
        } catch (Exception ignore) {
        }

      }

      @Override
      public String getFlavor(Object[] args) {
        return "WebRequest";
      }

      @Override
      public void finish(Object[] args) {
        try {
          BaseTransaction transaction = this.getTransaction();
          if (transaction == null) {
            return;
          }
          Object response = PointCutUtil.getMethodArgument(args, 1);
          Object realResponse = Reflection.getDeclaredFieldValue("response", response);
          Integer status = Reflection.castCallMethodRecursive("getStatus", null, realResponse, null);
          if (status != null) {
            transaction.setPropertyUnsafe("StatusCode", status);
            // The status-code metric series is added only when this transaction has no child
            // WebRequest transactions. For example, status 404 adds ".../statuscode/404".
            List<BaseTransaction> children = transaction.getChildren("WebRequest");
            if (children.isEmpty()) {
              transaction.addCustomMetroSeries("/transit/global/WebTransactions/statuscode/" + status);
            }
          }
          Object[] headers = Reflection.castGetDeclaredFieldRecursiveByPath("headers/headers", realResponse);
          for (Object header : headers) {
            Object key = Reflection.castGetDeclaredFieldRecursiveByPath("nameB", header);
            // The match is exact and case-sensitive, unlike the cookie check on the request. Only
            // the first matching header is used.
            if (key != null && "Content-Type".equals(String.valueOf(key))) {
              Object value = Reflection.castGetDeclaredFieldRecursiveByPath("valueB", header);
              transaction.setPropertyUnsafe("Response/ContentType", String.valueOf(value));
              break;
            }
          }
          Long responseLength = Reflection.castGetDeclaredFieldRecursive("contentLength", realResponse);
          if (responseLength != null) {
            transaction.setPropertyUnsafe("Response/ContentLength", responseLength);
          }
          Boolean isCommitted = Reflection.castGetDeclaredFieldRecursive("isCommitted", realResponse);
          if (isCommitted != null) {
            transaction.setPropertyUnsafe("Response/Committed", isCommitted);
          }
        } catch (Exception e) {
          // Unlike `start`, failures here are printed. The finally block still calls
          // `super.finish`.
          e.printStackTrace();
        } finally {
          super.finish(args);
        }
      }
    };
  }

  private void parseRequestUri(Object request, String scheme, BaseTransaction transaction) {
    Object contextPath = Reflection.castGetDeclaredFieldRecursiveByPath("contextPath/path", request);
    if (contextPath != null) {
      transaction.setPropertyUnsafe("Request/ContextPath", contextPath);
    }

    Object uri = Reflection.castCallMethodRecursive("getRequestURI", null, request, null);
    Object host = Reflection.castGetDeclaredFieldRecursiveByPath("request/unparsedHostC/byteChunk", request);
    String url;
    if (host != null && uri != null) {
      url = scheme + "://" + host + uri;
    } else if (host == null && uri != null) {
      url = scheme + "://" + "UNKNOWN_HOST" + uri;
    } else if (host != null && uri == null) {
      url = scheme + "://" + host;
    } else {
      url = null;
    }
    if (url != null) {
      transaction.setPropertyUnsafe("UrlOrScriptName", url);
      transaction.setPropertyUnsafe("Request/RequestURI", uri);
      transaction.setDescription(url);
      transaction.setPropertyUnsafe("Request/RequestURL", url);
      if (contextPath != null && uri != null) {
        // The servlet path is the uri with the context path's length cut off. For example, "/app"
        // and "/app/users" give "/users". When the two have equal length, no servlet path is
        // stored.
        if (((String) contextPath).length() < ((String) uri).length()) {
          transaction.setPropertyUnsafe("Request/ServletPath", ((String) uri).substring(((String) contextPath).length()));
        }
      }
    }
    Object query = Reflection.castGetDeclaredFieldRecursiveByPath("request/queryC/byteChunk", request);
    if (query != null) {
      String queryStr = String.valueOf(query);
      // An empty query string stores nothing. A non-empty one is stored under both query keys and
      // parsed into a name-to-values map.
      if (queryStr.isEmpty()) {
        return;
      }
      transaction.setPropertyUnsafe("QueryString", queryStr);
      transaction.setPropertyUnsafe("Request/QueryString", queryStr);
      Map<String, String[]> parameters = WebApplicationPointCut.convertToMap(queryStr);
      transaction.setPropertyUnsafe("Request/ParameterMap", parameters);
    }
  }

  @Override
  public boolean isActive() {
    return true;
  }
}
