/*
 * Handles sync requests sent with HTTP PUT. It loads stored records by the incoming identifiers
 * and compares them with the incoming list by identifier. Added items are inserted. For changed
 * keys, the incoming objects themselves are passed to updateAll, without combining them with
 * stored data as PATCH does.
 */
package com.miretec.oauth.common.sync.methods;

import com.miretec.oauth.client.RestClient;
import com.miretec.oauth.common.Function;
import com.miretec.oauth.common.sync.AbstractSyncRequestAcceptor;
import com.miretec.oauth.common.sync.support.CollectionComparator;
import com.miretec.oauth.configuration.sync.SyncDomainService;
import com.miretec.oauth.utils.ContainUtils;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class PutSyncRequestAcceptor extends AbstractSyncRequestAcceptor {

    @Override
    protected <T> CollectionComparator<Object,T> compare(List<T> originList, SyncDomainService<T> domainService) throws Exception {
        Function<T, Object> keyFunction = identifierFunction(domainService);
        List<Object> identifiers = ContainUtils.getIdentifiers(originList, keyFunction);
        List<T> saved = domainService.getList(identifiers);
        CollectionComparator<Object, T> comparator =
                CollectionComparator.newInstance(saved, originList, keyFunction);
        // Full replace: new items are inserted, stored ones are updated with the incoming items as
        // they are.
        domainService.saveAll(comparator.added());
        // The values are wrapped in a new ArrayList because updateAll takes a List, while
        // Map.values() is only a Collection view.
        domainService.updateAll(new ArrayList<>(comparator.changedNewMap().values()));
        return comparator;
    }

    @Override
    public boolean accept(HttpServletRequest request) {
        return request.getMethod().equalsIgnoreCase(RestClient.HttpMethod.PUT.name());
    }
}
