package example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the example host app: usage {@code Main <data folder> <token> <playback info>}, the
 * playback info being base64 of {@code {"videoId":"<id>"}}. The app runs in
 * Robolectric (the Android host here), so it is started as a JUnit run of {@link HostApp}.
 */
public final class Main {

    public static void main(String[] args) {
        // A usage error exits with 2, which keeps it apart from the 1 of a failed test run.
        if (args.length < 3) {
            System.err.println("usage: Main <data folder> <token> <playback info>");
            System.exit(2);
        }
        // JUnitCore builds HostApp itself without arguments, so the values reach it through system
        // properties.
        System.setProperty("example.data", args[0]);
        System.setProperty("example.token", args[1]);
        System.setProperty("example.playbackInfo", args[2]);
        Result result = new JUnitCore().run(HostApp.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit code is 0 only when the JUnit run passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
