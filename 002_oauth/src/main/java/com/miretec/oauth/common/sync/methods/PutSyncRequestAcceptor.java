package com.miretec.oauth.common.sync.methods;

import com.miretec.oauth.client.RestClient;
import com.miretec.oauth.common.sync.AbstractSyncRequestAcceptor;
import com.miretec.oauth.common.sync.support.CollectionComparator;
import com.miretec.oauth.configuration.sync.SyncDomainService;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class PutSyncRequestAcceptor extends AbstractSyncRequestAcceptor {

    @Override
    protected <T> CollectionComparator<Object,T> compare(List<T> originList, SyncDomainService<T> domainService) throws Exception {
        return null;
    }

    @Override
    public boolean accept(HttpServletRequest request) {
        // Method matching ignores case, so a lower-case "put" also selects this acceptor.
        return request.getMethod().equalsIgnoreCase(RestClient.HttpMethod.PUT.name());
    }
}
