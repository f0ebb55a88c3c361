/*
 * Stand-in for the support library's obfuscated notification builder, which is not served
 * anywhere. It hands each call on to android.app.Notification.Builder.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class ar {

    private final Notification.Builder builder;

    public ar(Context context) {
        builder = new Notification.Builder(context);
    }

    /** The title. */
    public ar a(CharSequence title) {
        builder.setContentTitle(title);
        return this;
    }

    /** The time shown. */
    public ar a(long when) {
        builder.setWhen(when);
        return this;
    }

    /** Ongoing: the user cannot swipe it away. */
    public ar d() {
        builder.setOngoing(true);
        return this;
    }

    /** What a tap opens. */
    public ar a(PendingIntent intent) {
        builder.setContentIntent(intent);
        return this;
    }

    /** A small icon from the framework. */
    public ar a() {
        builder.setSmallIcon(android.R.drawable.stat_sys_data_bluetooth);
        return this;
    }

    /** Builds the notification. */
    public Notification e() {
        return builder.build();
    }
}
