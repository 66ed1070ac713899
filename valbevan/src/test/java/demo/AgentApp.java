package demo;

import com.sun.net.httpserver.HttpServer;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.jdbc.JDBCMetricHolder;
import io.opentelemetry.instrumentation.annotations.WithSpan;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.BasicHttpContext;

import java.lang.reflect.InvocationTargetException;
import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.apache.http.HttpContext;
import java.mixins.fusionreactor.api.httpclient.HttpRequest;
import java.mixins.fusionreactor.api.httpclient.HttpResponse;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * The application the agent tests run under the agent: for each step given it prints
 * "step=&lt;inside&gt;/&lt;after&gt;", the current transaction's description (or "none") inside the
 * step's method and after it returned.
 */
public class AgentApp {

    /**
     * Returns "none" when no transaction is active on this thread.
     */
    static String current() {
        ITransaction transaction = Management.getTransactionFactory().currentTransaction();
        return transaction == null ? "none" : transaction.getDescription();
    }

    /**
     * These bodies are identical, so any difference in their output comes only from the method
     * name.
     */
    public String alpha() {
        return current();
    }

    public String beta() {
        return current();
    }

    public String open() {
        return current();
    }

    public String middle() {
        return current();
    }

    public String close() {
        return current();
    }

    public String fails() {
        // The message carries the description seen inside; main prints it as the inside value.
        throw new IllegalStateException(current());
    }

    @WithSpan("tracedSpan")
    public String traced() {
        return current();
    }

    /**
     * Calls a local server that answers 418 through HttpClient with a context, then gives the
     * flavour and status code of the current transaction's last child.
     */
    public String fetch() throws Exception {
        // Port 0 takes a free loopback port, so runs can't clash.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Length -1 means no body. The 418 is read back from the recorded child.
            exchange.sendResponseHeaders(418, -1);
            exchange.close();
        });
        server.start();
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            client.execute(new HttpGet("http://127.0.0.1:" + server.getAddress().getPort() + "/"), HttpClientContext.create()).close();
        } finally {
            // Stopped in finally even when the request fails.
            server.stop(0);
        }
        // The last direct child is the call just made.
        List<BaseTransaction> children = ((BaseTransaction) Management.getTransactionFactory().currentTransaction().unwrap()).getDirectChildren();
        BaseTransaction child = children.get(children.size() - 1);
        return child.getFlavor() + " " + child.getProperty("StatusCode");
    }

    /**
     * Runs statements on H2 and describes the current transaction's children: per child its
     * flavour, statement, rows read and whether its error is the one the application caught.
     */
    public String jdbc() throws SQLException {
        SQLException caught = null;
        // Without DB_CLOSE_DELAY this database is dropped when the connection closes, so the table
        // can be created on every run.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:app")) {
            try (Statement statement = connection.createStatement()) {
                statement.execute("create table t(a int, b varchar(9))");
                // The three inserts run as one batch.
                statement.addBatch("insert into t values (1, 'x')");
                statement.addBatch("insert into t values (2, 'y')");
                statement.addBatch("insert into t values (3, 'z')");
                statement.executeBatch();
                try (ResultSet rows = statement.executeQuery("select b from t")) {
                    // Every row is read so the row high watermark reflects the whole result.
                    while (rows.next()) {
                    }
                }
            }
            try (PreparedStatement statement = connection.prepareStatement("select a from t where a > ? and b <> ?")) {
                statement.setInt(1, 0);
                statement.setString(2, "y");
                try (ResultSet rows = statement.executeQuery()) {
                    while (rows.next()) {
                    }
                }
            }
            try (Statement statement = connection.createStatement()) {
                statement.executeQuery("select nope from t");
            } catch (SQLException e) {
                // Kept so each child's recorded error can be compared by identity with what the
                // application saw.
                caught = e;
            }
            // Under the agent, unwrap must still reach H2's own connection.
            if (connection.unwrap(org.h2.jdbc.JdbcConnection.class) == null) {
                return "not unwrapped";
            }
        }
        StringBuilder children = new StringBuilder();
        for (BaseTransaction child : ((BaseTransaction) Management.getTransactionFactory().currentTransaction().unwrap()).getDirectChildren()) {
            JDBCMetricHolder metric = (JDBCMetricHolder) child;
            children.append(metric.getFlavor()).append(' ').append(metric.getStatement()).append(' ').append(metric.getRowHighWatermark())
                    .append(metric.getTrappedThrowable() == null ? "" : metric.getTrappedThrowable() == caught ? " caught" : " other").append(';');
        }
        return children.toString();
    }

    /**
     * HttpCore classes the mixins match get their fields and accessors.
     */
    static String mixin() {
        // Typed as Object so the instanceof checks against the mixin interfaces compile. The
        // classes only implement them once woven.
        Object context = new BasicHttpContext();
        Object request = new BasicHttpRequest("GET", "/x");
        Object response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 404, "Not Found");
        if (!(context instanceof HttpContext.IFRHttpContext && request instanceof HttpRequest.IFRHttpRequest
                && response instanceof HttpResponse.IFRHttpResponse)) {
            // "plain" means the HttpCore classes were not woven.
            return "plain";
        }
        ((HttpContext.IFRHttpContext) context).$fr$setParentContext("woven");
        return ((HttpContext.IFRHttpContext) context).$fr$getParentContext() + " " + ((HttpRequest.IFRHttpRequest) request).$fr$getMethod()
                + " " + ((HttpRequest.IFRHttpRequest) request).$fr$getUri() + " " + ((HttpResponse.IFRHttpResponse) response).$fr$getStatusCode();
    }

    /**
     * Excluded from transformation by the tests.
     */
    public static class Skipped {
        public String alpha() {
            return current();
        }
    }

    public static void main(String[] steps) throws Exception {
        for (String step : steps) {
            String inside;
            // These two steps are static or nested, so they are not called through reflection.
            if (step.equals("mixin")) {
                inside = mixin();
            } else if (step.equals("skipped")) {
                inside = new Skipped().alpha();
            } else {
                try {
                    // Any other step must be a public no-argument instance method of AgentApp.
                    inside = (String) AgentApp.class.getMethod(step).invoke(new AgentApp());
                } catch (InvocationTargetException e) {
                    // A step that throws prints its cause's message. For fails() this is the
                    // description at the moment of the throw.
                    inside = e.getCause().getMessage();
                }
            }
            // Calling current() after the method returns shows whether its transaction ended with
            // it.
            System.out.println(step + "=" + inside + "/" + current());
        }
    }
}
