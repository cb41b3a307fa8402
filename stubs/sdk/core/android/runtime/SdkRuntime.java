package sdk.core.android.runtime;

import android.util.Log;

/** Stand-in for the SDK runtime's logger that JavaReport writes to: it logs to android.util.Log. */
public final class SdkRuntime {
    private static final Logger LOGGER = new Logger();

    private SdkRuntime() {
    }

    public static Logger getLogger() {
        return LOGGER;
    }

    public static final class Logger {
        private Logger() {
        }

        public void log(String tag, String message) {
            Log.d(tag, message);
        }
    }
}
