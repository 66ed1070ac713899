package com.valbevan.fusionreactor.jdbc.mixin;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.impl.testsupport.MockTransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.jdbc.JDBCMetricHolder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.mixins.fusionreactor.api.jdbc.IFRPreparedStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import static org.junit.jupiter.api.Assertions.*;

/** Drives FRStatement around real executions on an in-memory H2 database, as the JDBC mixins do. */
class FRStatementTest {
  /**
   * DB_CLOSE_DELAY=-1 keeps the in-memory database alive when connections close, so table t stays
   * for every test.
   */
  private static final String URL = "jdbc:h2:mem:fr;DB_CLOSE_DELAY=-1";
  private static Connection cn;
  private BaseTransaction web;
  private FRConnectionMetaData md;

  /** A prepared statement's tracking side; the mixin fills bindArgumentValues from the set calls. */
  static class PS extends FRStatement implements IFRPreparedStatement {
    PS(String sql, FRConnectionMetaData md) {
      super(sql, md);
    }
  }

  @BeforeAll
  static void database() throws SQLException {
    cn = DriverManager.getConnection(URL);
    cn.createStatement().execute("create table t(a int, b varchar(20))");
  }

  @BeforeEach
  void transaction() throws Exception {
    // A fresh MockTransit gives each test empty aggregates and children. It is cleared in close()
    // so no later test sees it.
    AgentImplementationHook.setTransit(new MockTransit());
    // This is the active transaction that each statement metric takes as its parent.
    web = new BaseTransaction("WebRequest");
    md = new FRConnectionMetaData("ds1", URL, null, cn);
  }

  @AfterEach
  void close() {
    web.close();
    AgentImplementationHook.setTransit(null);
  }

  /**
   * Same order as the mixins: start before executing, keep the SQL error, and end in finally so
   * the metric is finished even on failure.
   */
  private JDBCMetricHolder run(FRStatement st, String sql) throws Throwable {
    st.commonExecuteStart(sql);
    try (Statement s = cn.createStatement()) {
      s.execute(sql);
    } catch (SQLException e) {
      st.setTrappedThrowable(e);
    } finally {
      st.commonExecuteEnd();
    }
    return st.getMetric();
  }

  @Test
  void tracksAnExecutionUnderTheActiveTransaction() throws Throwable {
    // Set only around the run and cleared in finally, so the explain setting can't leak into other
    // tests.
    System.setProperty("fr.jdbc.explain", "true");
    FRStatement st = new FRStatement(null, md);
    JDBCMetricHolder m;
    try {
      m = run(st, "select a from t where a = 1");
    } finally {
      System.clearProperty("fr.jdbc.explain");
    }
    st.close();
    assertSame(web, m.getParent());
    assertEquals("JDBCRequest", m.getFlavor());
    assertEquals("select", m.getSubFlavour());
    assertEquals("t", m.getTableName());
    assertEquals("select a from t where a = 1", m.getPrintableStatement());
    // "fr" comes from the database name in URL, and "h2" from its sub-protocol.
    assertEquals("fr", m.getInternalProperty("__txn_db"));
    assertEquals("h2", m.getInternalProperty("__txn_protocol"));
    assertEquals("ds1", m.getInternalProperty("__txn_dsn"));
    assertTrue(m.isFinished());
    assertTrue(m.hasLogged());
    assertTrue(m.getJdbcEndTime() >= m.getJdbcStartTime());
    assertEquals(1, web.getAggregate("jdbc.exec.time").getCount());
    assertEquals(1, web.getAggregate("jdbc.total.time").getCount());
    assertNotNull(m.getExplanation().get("table0"));
  }

  @Test
  void recordsBindValuesOfAPreparedStatement() throws Throwable {
    // The '?' in quotes is a literal, so only the first and third markers take bind values 1 and
    // 2.
    String sql = "select a from t where a = ? and b <> '?' and b <> ?";
    PS st = new PS(sql, md);
    st.bindArgumentValues.put(1, 42);
    st.bindArgumentValues.put(2, "'abcdefgh'");
    // A limit of 5 keeps the first 5 characters of each bound value and appends "...":
    // "'abcdefgh'" becomes "'abcd...". Prepared statements print wrapped in [[ ]].
    System.setProperty("fr.jdbc.ps_limit", "5");
    try (PreparedStatement ps = cn.prepareStatement(sql)) {
      ps.setInt(1, 42);
      ps.setString(2, "abcdefgh");
      st.commonExecuteStart(sql);
      ps.executeQuery().close();
      st.commonExecuteEnd();
    } finally {
      System.clearProperty("fr.jdbc.ps_limit");
    }
    JDBCMetricHolder m = st.getMetric();
    assertEquals("[[select a from t where a = 42 and b <> '?' and b <> 'abcd...]]", m.getStatement());
    assertEquals(sql, m.getUnboundStatement());
    assertTrue(m.isPreparedStatement());
    assertEquals("'abcdefgh'", st.bindArgumentValues.get(2), "the statement's own binding is not shortened");
  }

  @Test
  void keepsTheFirstCharactersOfALongStatementWithoutQueryLogging() throws Throwable {
    System.setProperty("fr.jdbc.query_logging", "false");
    // With query logging off the statement has no [[ ]]. sql_limit 10 keeps "select a f" and
    // appends "...".
    System.setProperty("fr.jdbc.sql_limit", "10");
    PS st = new PS("select a from t", md);
    try {
      run(st, "select a from t");
    } finally {
      System.clearProperty("fr.jdbc.query_logging");
      System.clearProperty("fr.jdbc.sql_limit");
    }
    assertEquals("select a f...", st.getMetric().getStatement());
  }

  @Test
  void recordsABatchAsOneExecution() throws Throwable {
    FRStatement st = new FRStatement(null, md);
    try (Statement s = cn.createStatement()) {
      for (String sql : new String[] {"insert into t values (1, 'x')", "insert into t values (2, 'y')"}) {
        st.addBatchStatement(sql);
        s.addBatch(sql);
      }
      // With null SQL the statements gathered by addBatchStatement are used, each in [[ ]], in the
      // order added. The whole batch is one child.
      st.commonExecuteStart(null);
      s.executeBatch();
      st.commonExecuteEnd();
    }
    JDBCMetricHolder m = st.getMetric();
    assertEquals("[[insert into t values (1, 'x')]][[insert into t values (2, 'y')]]", m.getStatement());
    assertEquals(Boolean.TRUE, m.getPropertyUnsafe("/jdbc/batch"));
    assertEquals("insert", m.getSubFlavour());
    assertEquals(1, web.getDirectChildren().size());
  }

  @Test
  void recordsNothingWhileTrackingIsOff() throws Throwable {
    FRStatement st = new FRStatement(null, md);
    JDBCMetricHolder first = run(st, "select 1");
    // Kept so the runs made while tracking is off can be shown to leave the first metric alone.
    long end = first.getJdbcEndTime();
    st.disable();
    try {
      // The pause makes any end-time update during the disabled runs show up as a changed value.
      Thread.sleep(5);
      run(st, "select nope");
      // A statement created while tracking is off records nothing either: web still has one child.
      run(new FRStatement(null, md), "select nope");
    } finally {
      // Re-enabled in finally so a failure can't leave tracking off for later tests.
      st.enable();
    }
    assertSame(first, st.getMetric());
    assertEquals(end, first.getJdbcEndTime());
    assertNull(first.getTrappedThrowable());
    assertEquals(1, web.getDirectChildren().size());
    assertEquals(1, web.getAggregate("jdbc.exec.time").getCount());
  }

  @Test
  void recordsTheErrorOfAFailingExecution() throws Throwable {
    // A failing query is still finished and counted, and its SQLException is kept on the metric.
    JDBCMetricHolder m = run(new FRStatement(null, md), "select nope from t");
    assertInstanceOf(SQLException.class, m.getTrappedThrowable());
    assertTrue(m.isFinished());
    assertEquals(1, web.getAggregate("jdbc.exec.time").getCount());
  }
}
