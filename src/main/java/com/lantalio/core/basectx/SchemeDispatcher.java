/*
 * Opens a url in another app through the system, with an option to close the caller after the
 * dispatch.
 */
package com.lantalio.core.basectx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands a url to the system as an ACTION_VIEW intent, so that whatever handles its scheme opens it.
 */
public class SchemeDispatcher {

    public static void sendScheme(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            // The system requires FLAG_ACTIVITY_NEW_TASK when startActivity is called from a
            // context that is not an Activity, such as the application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Throws ActivityNotFoundException if no installed app handles the url's scheme.
        context.startActivity(intent);
    }

    /**
     * With finish true, the calling activity also closes after the dispatch.
     */
    public static void sendScheme(Context context, String url, boolean finish) {
        sendScheme(context, url);
        // Finishing only runs after the dispatch returns normally. A context that is not an
        // Activity has nothing to finish.
        if (finish && context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}
