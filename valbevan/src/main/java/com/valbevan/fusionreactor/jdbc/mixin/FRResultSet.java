package com.valbevan.fusionreactor.jdbc.mixin;

import com.valbevan.fusionreactor.jdbc.JDBCMetricHolder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.mixins.fusionreactor.api.jdbc.IFRResultSet;
import java.sql.ResultSet;

/**
 * The tracking side of a result set: the execution that produced it, its statement and its
 * connection. As the handler of the result set's proxy it counts the rows read into the
 * execution's row high watermark, and on close records the time and leaves its statement.
 */
public class FRResultSet implements IFRResultSet, InvocationHandler {
  private final FRConnectionMetaData metaData;
  private final JDBCMetricHolder metric;
  private final FRStatement statement;
  private final ResultSet resultSet;
  private long rows;

  public FRResultSet(FRConnectionMetaData metaData, JDBCMetricHolder metric, FRStatement statement, ResultSet resultSet) {
    this.metaData = metaData;
    this.metric = metric;
    this.statement = statement;
    this.resultSet = resultSet;
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    // The real call runs first, so a next or close that throws records nothing and leaves the
    // statement's result set list unchanged.
    Object result = FRDriver.call(resultSet, proxy, method, args);
    if (method.getName().equals("next") && Boolean.TRUE.equals(result)) { //$NON-NLS-1$
      // Only next calls that return true are counted: three true results and then a false one
      // leave the watermark at 3.
      metric.setRowHighWatermark(++rows);
    } else if (method.getName().equals("close")) { //$NON-NLS-1$
      metric.setResultSetCloseTime(System.currentTimeMillis());
      statement.deregisterResultSet(resultSet);
    }
    return result;
  }
}
