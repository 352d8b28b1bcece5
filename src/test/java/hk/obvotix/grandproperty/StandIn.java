package hk.obvotix.grandproperty;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Test helpers: the stand-in server, and waiting for the app's background work. */
public final class StandIn {

    private StandIn() {
    }

    /**
     * Any failure to start becomes an AssertionError that keeps the cause, so the calling test
     * fails at once and callers need not declare checked exceptions.
     */
    public static void start() {
        try {
            StandInServer.start();
        } catch (Exception e) {
            throw new AssertionError("stand-in server did not start", e);
        }
    }

    /**
     * Lets background tasks run on their threads and runs what they post to the main looper,
     * until the condition holds; fails after 20 s.
     */
    public static void waitUntil(BooleanSupplier condition) {
        // The time limit is measured by the wall clock.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs what background threads have posted to the main looper, so the condition can
            // see the effects of their callbacks.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            // The time limit is checked only after the condition, so a condition that holds at the
            // deadline still passes.
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            try {
                // Gives background threads time to work between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for a while, for checks that something does not happen. */
    public static void settle() {
        long end = System.currentTimeMillis() + 1500;
        // This always waits about 1.5 s and never times out, because 1.5 s is well under the 20 s
        // limit.
        waitUntil(() -> System.currentTimeMillis() > end);
    }
}
