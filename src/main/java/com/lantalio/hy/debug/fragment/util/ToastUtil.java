/*
 * Shows debug text to the user as a toast.
 */
package com.lantalio.hy.debug.fragment.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows debug text as a short toast.
 */
public class ToastUtil {

    public static void toastSth(Context context, String text) {
        // Toasts must be shown from a thread with a Looper, normally the main thread.
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
