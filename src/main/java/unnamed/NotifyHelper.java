/*
 * Enters the foreground as a microphone service (API 30 and later need the type); id 7 is the
 * voice service's ongoing notification.
 */
package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.os.Build;

public final class NotifyHelper {

    private NotifyHelper() {}

    public static void startForegroundMic(Service service, Notification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            service.startForeground(7, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            service.startForeground(7, notification);
        }
    }
}
