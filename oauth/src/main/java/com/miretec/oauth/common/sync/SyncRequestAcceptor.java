/*
 * Contract for a sync handler: accept tests whether a request belongs to it, sync processes it,
 * and setListener supplies the callback for results.
 */
package com.miretec.oauth.common.sync;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface SyncRequestAcceptor {
    void sync(HttpServletRequest request, HttpServletResponse response) throws IOException;

    boolean accept(HttpServletRequest request);

    void setListener(SyncRequestListener listener);
}
