/*
 * Callback that Observable.notify invokes with the Observable as sender, the event id and that
 * event's data.
 */
package com.tencent.maxvideo.common;

public interface Observer {
    void notify(Object sender, int eventId, Object... params);
}
