/*
 * Debug-only logging facade: each method passes the same tag and message to QLog only when
 * ProjectManager reports a non-release build, so release builds log nothing through it.
 */
package com.lantalio.hy.util;

import com.lantalio.hy.ProjectManager;
import com.lantalio.tools.log.QLog;

public class LogTool {
    public static void i(String tag, String msg) {
        if (!ProjectManager.getInstance().isRelease()) {
            QLog.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (!ProjectManager.getInstance().isRelease()) {
            QLog.e(tag, msg);
        }
    }
    public static void e(String tag, String msg,Throwable tr) {
        if (!ProjectManager.getInstance().isRelease()) {
            // The throwable lands in QLog's varargs overload, which writes only the tag and the
            // message.
            QLog.e(tag, msg,tr);
        }
    }

    public static void d(String tag, String msg) {
        if (!ProjectManager.getInstance().isRelease()) {
            QLog.d(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (!ProjectManager.getInstance().isRelease()) {
            QLog.w(tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (!ProjectManager.getInstance().isRelease()) {
            QLog.v(tag, msg);
        }
    }
}
