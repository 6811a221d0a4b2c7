/*
 * Keeps a list of urls and, on first use, hooks a callback into CrashHandler so that a crash
 * report carries the newest url still in the list.
 */
package com.lantalio.hy.log;

import com.lantalio.crash.CrashCallback;
import com.lantalio.crash.CrashHandler;

import java.util.LinkedList;

public class CrashAppend {
    private static CrashAppend crashAppend = null;
    private CrashCallback crashCallback = null;
    private LinkedList<String> urls = null;

    /**
     * The callback is registered here, so registration happens once, through the first call to
     * instance().
     */
    private CrashAppend() {
        crashCallback = new MyCrashCallBack();
        CrashHandler.getInstance().registCallback(crashCallback);
        urls = new LinkedList<String>();
    }

    public static CrashAppend instance() {
        if (crashAppend == null) {
            crashAppend = new CrashAppend();
        }
        return crashAppend;
    }

    public void setUrl(String url) {
        urls.add(url);
    }

    /**
     * LinkedList.remove drops only the first equal entry, so a url added twice stays listed after
     * one removal.
     */
    public void removeUrl(String url) {
        urls.remove(url);
    }

    class MyCrashCallBack implements CrashCallback {
        @Override
        public String onExceptionOccur(Throwable t) {
            // Reports the url added most recently among those still in the list, or null if none.
            return "url=" + urls.peekLast();
        }
    }
}
