package com.valbevan.fusionreactor.jdbc.mixin;

import com.valbevan.fusionreactor.jdbc.JDBCMetricHolder;

import java.mixins.fusionreactor.api.jdbc.IFRResultSet;
import java.sql.ResultSet;

/**
 * The tracking side of a result set: the execution that produced it, its statement and its
 * connection.
 */
public class FRResultSet implements IFRResultSet {
  private final FRConnectionMetaData metaData;
  private final JDBCMetricHolder metric;
  private final FRStatement statement;
  private final ResultSet resultSet;

  public FRResultSet(FRConnectionMetaData metaData, JDBCMetricHolder metric, FRStatement statement, ResultSet resultSet) {
    this.metaData = metaData;
    this.metric = metric;
    this.statement = statement;
    this.resultSet = resultSet;
  }
}
