// Stand-in for the phone's home screen: starts the app in Robolectric as a phone would. Robolectric runs
// only under its JUnit runner, so this runs PhoneSession through JUnitCore.
//   mvn -B -q test-compile exec:java -Dphotos=/path/to/pictures     (from the repo root)
package com.torvelia.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class Launcher {

    private Launcher() {
    }

    public static void main(String[] args) {
        // as in the surefire configuration: Robolectric instruments the plain android-all jar
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null)
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        if (args.length > 0 && System.getProperty("photos") == null) System.setProperty("photos", args[0]);

        Result result = new JUnitCore().run(PhoneSession.class);
        for (Failure failure : result.getFailures()) {
            System.err.println("The session failed: " + failure.getMessage());
            failure.getException().printStackTrace();
        }
        // Robolectric leaves worker threads behind; end the JVM with the session's outcome
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
