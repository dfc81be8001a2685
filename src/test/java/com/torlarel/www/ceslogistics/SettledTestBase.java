package com.torlarel.www.ceslogistics;

import android.os.Looper;

import org.junit.Before;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/** Adds to AppTestBase a wait for the app's worker threads to end, so no late reply can follow. */
public abstract class SettledTestBase extends AppTestBase {
    private final Set<Thread> before = new HashSet<>();

    @Before
    public void noteThreads() {
        before.addAll(Thread.getAllStackTraces().keySet()); // left over by earlier tests
    }

    /** Waits until no thread of this test runs the app's code, then shows on the main looper what they sent. */
    protected void settle() throws Exception {
        do {
            waitFor(this::noAppThreads);
            shadowOf(Looper.getMainLooper()).idle();
        } while (!noAppThreads());
    }

    private boolean noAppThreads() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (e.getKey() == Thread.currentThread() || before.contains(e.getKey())) {
                continue;
            }
            // the app's workers are plain new Thread(...)s; one just started shows no frames yet
            if (e.getValue().length == 0 && e.getKey().getName().startsWith("Thread-")) {
                return false;
            }
            for (StackTraceElement frame : e.getValue()) {
                if (frame.getClassName().startsWith("com.torlarel.www.ceslogistics.")) {
                    return false;
                }
            }
        }
        return true;
    }
}
