/*
 * Holds one process-wide list of auditing strategies, reached through sharedContext(); set
 * replaces the list, clear drops it, and get reads it, giving an empty list rather than null after
 * a clear.
 */
package com.miretec.oauth.common;

import com.miretec.oauth.domain.auditing.AuditingStrategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AuditingContext {
    private List<AuditingStrategy> strategies = new ArrayList<>();

    /**
     * The holder class builds the instance on the first sharedContext() call, and JVM class
     * initialisation makes that creation happen once.
     */
    private static class LazyHolder {
        private static final AuditingContext INSTANCE = new AuditingContext();
    }

    public static AuditingContext sharedContext() {
        return LazyHolder.INSTANCE;
    }

    public AuditingContext set(List<AuditingStrategy> strategies) {
        this.strategies = strategies;
        return this;
    }

    public AuditingContext clear() {
        strategies = null;
        return this;
    }

    public List<AuditingStrategy> get() {
        return null == strategies ? Collections.emptyList() : strategies;
    }
}
