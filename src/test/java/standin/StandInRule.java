package standin;

import org.junit.rules.ExternalResource;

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
}
