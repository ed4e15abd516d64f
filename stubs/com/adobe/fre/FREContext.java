// Stand-in for the Adobe AIR runtime's Java API (no registry serves it): a context of an extension.
// The host reads the status events, in order, from statusEvents.
package com.adobe.fre;

import android.app.Activity;

import air.com.adobe.appentry.AppEntry;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class FREContext {
    /** Each event as { code, level }, in the order they were dispatched. */
    public final Queue<String[]> statusEvents = new ConcurrentLinkedQueue<String[]>();

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    /** The AIR app's running activity. */
    public Activity getActivity() {
        return AppEntry.running();
    }

    public void dispatchStatusEventAsync(String code, String level) {
        statusEvents.add(new String[] { code, level });
    }
}
