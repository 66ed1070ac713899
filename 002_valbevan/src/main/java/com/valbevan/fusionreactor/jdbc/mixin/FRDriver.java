package com.valbevan.fusionreactor.jdbc.mixin;

import java.mixins.fusionreactor.api.jdbc.IFRDriver;
import java.sql.Connection;
import java.util.Properties;

/**
 * The tracking side of a connection opened through a JDBC driver: it holds the connection's
 * {@link FRConnectionMetaData}, which the connection's statements are tracked against.
 */
public class FRDriver implements IFRDriver {
  private final FRConnectionMetaData metaData;

  public FRDriver(String url, Properties properties, Connection connection) {
    this.metaData = new FRConnectionMetaData("", url, properties, connection); //$NON-NLS-1$
  }
}
