/*
 * Two flags marking whether the page takes over the back and close actions.
 */
package com.renvozo.webview.mtscript;

public class NavControlFlags {
    public boolean needControlClose;
    public boolean needControlBack;
}
