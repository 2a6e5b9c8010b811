package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the main looper, its clock keeping pace, until a condition holds (network answers arrive on other
 * threads). Each step runs a bounded number of tasks, so a stream posting pictures cannot keep it busy forever.
 */
public class Await {
    public static void until(BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            step();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached in 10 s");
        }
    }

    /** Runs the main looper for about the given time. */
    public static void during(int millis) {
        for (int i = 0; i < millis / 25; i++) {
            step();
        }
    }

    /** Runs what is due now, then lets 25 ms pass. */
    public static void step() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int n = 0; n < 1000 && !looper.isIdle(); n++) {
            looper.runOneTask();
        }
        ShadowSystemClock.advanceBy(Duration.ofMillis(25));
        try {
            Thread.sleep(25);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
