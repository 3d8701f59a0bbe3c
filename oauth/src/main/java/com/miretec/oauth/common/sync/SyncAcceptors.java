/*
 * Keeps a shared registry of four sync acceptors. For an HTTP request it returns the first
 * acceptor whose accept test passes, and it pushes one listener to all of them.
 */
package com.miretec.oauth.common.sync;

import com.miretec.oauth.common.sync.methods.DeleteSyncRequestAcceptor;
import com.miretec.oauth.common.sync.methods.PatchSyncRequestAcceptor;
import com.miretec.oauth.common.sync.methods.PostSyncRequestAcceptor;
import com.miretec.oauth.common.sync.methods.PutSyncRequestAcceptor;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

public class SyncAcceptors {
    private final List<SyncRequestAcceptor> acceptors = new ArrayList<>();

    private static class LazyHolder {
        private static final SyncAcceptors INSTANCE = new SyncAcceptors();
    }

    /**
     * Insertion order matters, because match returns the first acceptor that accepts in this
     * order.
     */
    public SyncAcceptors() {

        acceptors.add(new PostSyncRequestAcceptor());
        acceptors.add(new PatchSyncRequestAcceptor());
        acceptors.add(new PutSyncRequestAcceptor());
        acceptors.add(new DeleteSyncRequestAcceptor());
    }

    /**
     * Returns null for a non-HTTP request or when no acceptor accepts it.
     */
    public static SyncRequestAcceptor get(ServletRequest request) {
        return LazyHolder.INSTANCE.match(request);
    }

    /**
     * Affects the shared instance only; instances built with the public constructor keep their
     * listeners unset.
     */
    public static synchronized void setListener(SyncRequestListener listener) {

        SyncAcceptors acceptors = LazyHolder.INSTANCE;
        for (SyncRequestAcceptor acceptor : acceptors.acceptors) {
            acceptor.setListener(listener);
        }
    }

    public SyncRequestAcceptor match(ServletRequest request) {
        if (request instanceof HttpServletRequest) {
            for (SyncRequestAcceptor acceptor : acceptors) {
                if (acceptor.accept(((HttpServletRequest)request))) {
                    return acceptor;
                }
            }
        }
        return null;
    }
}
