/*
 * Handles sync requests sent with HTTP PATCH. It loads the stored records matching the incoming
 * identifiers, and a CollectionComparator keyed by the domain identifier splits both lists.
 * Incoming items with no stored match are inserted. Items that match a stored record are combined
 * with that record before the update. The comparator is returned so the caller can report what
 * happened.
 */
package com.miretec.oauth.common.sync.methods;

import com.miretec.oauth.client.RestClient;
import com.miretec.oauth.common.Function;
import com.miretec.oauth.common.sync.AbstractSyncRequestAcceptor;
import com.miretec.oauth.common.sync.support.CollectionComparator;
import com.miretec.oauth.configuration.sync.SyncDomainService;
import com.miretec.oauth.utils.ContainUtils;
import com.miretec.oauth.utils.CopyUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class PatchSyncRequestAcceptor extends AbstractSyncRequestAcceptor {

    @Override
    protected <T> CollectionComparator<Object,T> compare(List<T> originList, final SyncDomainService<T> domainService) throws Exception {
        Function<T, Object> keyFunction = identifierFunction(domainService);
        List<Object> identifiers = ContainUtils.getIdentifiers(originList, keyFunction);
        List<T> saved = domainService.getList(identifiers);
        CollectionComparator<Object, T> comparator =
                CollectionComparator.newInstance(saved, originList, keyFunction);
        List<T> added = comparator.added();
        // Both lists are built before either write, so the update list comes from the comparison
        // of the data as first loaded.
        List<T> changed = change(comparator);
        domainService.saveAll(added);
        domainService.updateAll(changed);
        return comparator;
    }

    /**
     * For each key the comparator marks as changed, looks up the stored and incoming objects under
     * that key. CopyUtils.copyProps combines them, and its result goes into the update list.
     */
    private <T> List<T> change(CollectionComparator<Object, T> comparator) {
        Map<Object, T> originMap = comparator.changedOriginMap();
        Map<Object, T> currentMap = comparator.changedNewMap();
        List<T> changed = new ArrayList<>();
        for (Object changedKey : comparator.changedKeys()) {
            T origin = originMap.get(changedKey);
            T current = currentMap.get(changedKey);
            // A key missing from either map is skipped, so nothing is updated for it.
            if (origin!=null&&current!=null)
                changed.add(CopyUtils.copyProps(current,origin));
        }
        return changed;
    }

    @Override
    public boolean accept(HttpServletRequest request) {
        return request.getMethod().equalsIgnoreCase(RestClient.HttpMethod.PATCH.name());
    }
}
