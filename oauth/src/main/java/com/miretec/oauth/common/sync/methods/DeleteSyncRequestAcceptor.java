/*
 * Handles sync requests sent with HTTP DELETE. It loads the stored records whose identifiers match
 * the incoming items, deletes them, and returns a comparison of the loaded records against the
 * incoming list.
 */
package com.miretec.oauth.common.sync.methods;

import com.miretec.oauth.client.RestClient;
import com.miretec.oauth.common.Function;
import com.miretec.oauth.common.sync.AbstractSyncRequestAcceptor;
import com.miretec.oauth.common.sync.support.CollectionComparator;
import com.miretec.oauth.configuration.sync.SyncDomainService;
import com.miretec.oauth.utils.ContainUtils;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class DeleteSyncRequestAcceptor extends AbstractSyncRequestAcceptor {

    @Override
    protected <T> CollectionComparator<Object,T> compare(List<T> originList, SyncDomainService<T> domainService) throws Exception {
        Function<T, Object> keyFunction = identifierFunction(domainService);
        List<Object> identifiers = ContainUtils.getIdentifiers(originList, keyFunction);
        List<T> saved = domainService.getList(identifiers);
        domainService.deleteAll(saved);
        // The comparator is built from the list loaded before deletion, so it still describes what
        // was stored when the request arrived.
        return CollectionComparator.newInstance(saved,originList,keyFunction);
    }

    @Override
    public boolean accept(HttpServletRequest request) {
        return request.getMethod().equalsIgnoreCase(RestClient.HttpMethod.DELETE.name());
    }
}
