package demo;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.capi.event.IEvent;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The application the API test runs under the agent: it reaches the agent through FRAPI and prints
 * "key=value" lines of what it saw.
 */
public class FrapiApp {

    public static void main(String[] args) throws Exception {
        // Only works in a JVM running the agent, which the API test starts.
        FRAPI api = FRAPI.getInstance();
        BaseTransaction transaction = api.createTransaction("Orders");
        api.setTransactionName("placeOrder");
        api.setTransactionProperty(transaction, "order/id", 42);
        // == checks that the active transaction is the same instance that was created.
        System.out.println("transaction=" + (api.getActiveTransaction() == transaction) + " " + transaction.getTransactionName().getName()
                + " " + transaction.getProperty("order/id"));
        api.log("frapi-demo", "order placed");

        BlockingQueue<IEvent> received = new LinkedBlockingQueue<>();
        // The wildcard topic matches "demo/orders/placed".
        api.subscribeOsgiEvent("demo/orders/*", received::add);
        boolean sent = api.sendOsgiEventAsync(new IEvent() {
            @Override
            public String getTopic() {
                return "demo/orders/placed";
            }

            @Override
            public Map<String, Object> getProperties() {
                return Map.of("id", 42);
            }
        });
        // The event is sent asynchronously, so this waits up to 20 s; a null result prints "none".
        IEvent event = received.poll(20, TimeUnit.SECONDS);
        System.out.println("event=" + sent + " " + (event == null ? "none" : event.getTopic() + " " + event.getProperties().get("id")));
        System.out.println("licensed=" + api.getLicenseState().isLicensed());
        // a string reached twice is counted once, with its JDK-internal array
        String shared = "shared";
        Object[] twice = {shared, shared};
        // If the string were counted twice, the deep size of the array would exceed the array's
        // shallow size plus one deep string.
        System.out.println("deepSize=" + (api.getDeepObjectSize(twice) == api.getObjectSize(twice) + api.getDeepObjectSize(shared)
                && api.getDeepObjectSize(shared) > api.getObjectSize(shared)));

        transaction.close();
        try {
            // Whether a closed transaction takes a property is printed either way for the test to
            // check.
            api.setTransactionProperty(transaction, "late", 1);
            System.out.println("closed=accepted");
        } catch (IllegalArgumentException e) {
            System.out.println("closed=refused");
        }
    }
}
