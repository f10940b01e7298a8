package net.mivorio.dev260045.app804495;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every INTERVAL_MS while started.
 */
public class BlinkController {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkController(final Runnable runnable) {
        tick = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    /** Starts ticking; does nothing while already started. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
