/*
 * Handles sync requests sent with HTTP POST. It loads the stored records matching the incoming
 * identifiers and compares them with the incoming list by identifier. Only items the comparator
 * reports as added are saved, and the comparator is returned to the caller.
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

public class PostSyncRequestAcceptor extends AbstractSyncRequestAcceptor {

    @Override
    protected <T> CollectionComparator<Object,T> compare(List<T> originList, final SyncDomainService<T> domainService) throws Exception {
        Function<T, Object> keyFunction = identifierFunction(domainService);
        List<Object> identifiers = ContainUtils.getIdentifiers(originList, keyFunction);
        List<T> saved = domainService.getList(identifiers);
        CollectionComparator<Object, T> comparator =
                CollectionComparator.newInstance(saved, originList, keyFunction);
        // Items that match a stored record are neither saved nor updated here, so POST only ever
        // inserts.
        List<T> added = comparator.added();
        domainService.saveAll(added);
        return comparator;
    }

    @Override
    public boolean accept(HttpServletRequest request) {
        return request.getMethod().equalsIgnoreCase(RestClient.HttpMethod.POST.name());
    }
}
