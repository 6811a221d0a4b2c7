/*
 * Passed as the last argument of XWalkUIClient.onJavascriptModalDialog; its one method is confirm.
 */
package com.lantalio.hy.hywebview.xwalk;

/**
 * The answer to a script dialog in the Crosswalk view.
 */
public interface XWalkJavascriptResult {
    void confirm();
}
