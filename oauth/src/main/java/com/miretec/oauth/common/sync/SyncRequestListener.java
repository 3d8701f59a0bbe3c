/*
 * Receives the outcome of a sync request as an event, through one success callback and one failure
 * callback.
 */
package com.miretec.oauth.common.sync;

import com.miretec.oauth.common.sync.support.SyncRequestEvent;

public interface SyncRequestListener {

    <T> void onSuccess(SyncRequestEvent<T> event);

    <T> void onFailed(SyncRequestEvent<T> event);
}
