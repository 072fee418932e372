/*
 * JUnit rule that calls StandIn.start before each test and StandIn.stop after it, hands tests
 * StandIn's running services by type, and offers await, which idles the Robolectric main looper
 * until a condition holds.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.util.concurrent.Callable;

/** Runs the stand-in server (stubs/standin) for each test: {@code @Rule public StandInRule server = new StandInRule();} */
public class StandInRule extends ExternalResource {

    @Override
    protected void before() throws Throwable {
        StandIn.start();
    }

    @Override
    protected void after() {
        StandIn.stop();
    }

    /** The running service of this class, to read back what it was sent. */
    public <T extends StandIn.Service> T get(Class<T> type) {
        return StandIn.get(type);
    }

    /** Runs the main looper until done (background tasks post their results to it), for up to 20 s. */
    public static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // done is checked before any idle, so a condition already true returns at once; an
        // exception from done propagates, and after the 20 s deadline the next check throws.
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
