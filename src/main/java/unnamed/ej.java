package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Starts a service from the background: on API 26 and up as a foreground service, which must then
 * call startForeground, below that as a plain service.
 */
public final class ej {

    private ej() {
    }

    public static void a(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
