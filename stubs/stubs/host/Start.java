package stubs.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Runs StartSession, the app under its Robolectric host, in this process so that it reads this
 * process's standard input.
 */
public class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartSession.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
