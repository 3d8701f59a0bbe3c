/*
 * Carries the outcome of one sync request. It holds success flag, message and data list, together
 * with the acceptor that handled it, any exception, the servlet request and response, and the
 * comparison result. Lombok generates accessors, both constructors and a builder.
 */
package com.miretec.oauth.common.sync.support;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.miretec.oauth.common.sync.SyncRequestAcceptor;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class SyncRequestEvent<T> {
    private boolean success;
    /**
     * The acceptor, error, servlet objects and comparator are excluded from Jackson serialization,
     * so only success, message and data are written out.
     */
    @JsonIgnore
    private SyncRequestAcceptor acceptor;
    @JsonIgnore
    private Exception error;
    @JsonIgnore
    private HttpServletRequest request;
    @JsonIgnore
    private HttpServletResponse response;
    @JsonIgnore
    private CollectionComparator<Object,T> comparator;
    private String message;
    private List<T> data;
}
