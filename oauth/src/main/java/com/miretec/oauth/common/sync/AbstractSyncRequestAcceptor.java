/*
 * Handles an incoming sync request. It picks a transformer from the URI segment after the last
 * sync/, reads the JSON body into domain objects, and transforms each one. It then hands the
 * results to the subclass's compare step. The missing-transformer case, the blank-body case and
 * the compare outcome each end in one listener callback carrying the request, the response and
 * this acceptor. Subclasses decide which requests they accept and what compare computes.
 */
package com.miretec.oauth.common.sync;

import com.miretec.oauth.client.OAuth2SsoClientInitializer;
import com.miretec.oauth.common.Function;
import com.miretec.oauth.common.sync.support.CollectionComparator;
import com.miretec.oauth.common.sync.support.SyncRequestEvent;
import com.miretec.oauth.configuration.sync.SyncDomainService;
import com.miretec.oauth.configuration.sync.SyncTransformer;
import com.miretec.oauth.domain.raw.Domain;
import com.miretec.oauth.utils.JacksonUtil;
import com.github.scribejava.core.utils.StreamUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class AbstractSyncRequestAcceptor implements SyncRequestAcceptor {
    /**
     * Set through setListener, which SyncAcceptors does for all of its acceptors; doSync calls it
     * directly, so it must be set before sync runs.
     */
    private SyncRequestListener listener;

    /**
     * Receives the transformed records and the target domain service and returns the comparator
     * attached to the success event; any exception it throws is reported through onFailed along
     * with the records.
     */
    protected abstract <T> CollectionComparator<Object, T> compare(List<T> data,
                                                                   final SyncDomainService<T> service) throws Exception;

    @Override
    public void sync(HttpServletRequest request, HttpServletResponse response) throws IOException {
        doSync(request, response);
    }

    /**
     * Wraps the service's identifier lookup as a Function, so subclasses can key records by id
     * when building a comparator.
     */
    protected <T> Function<T, Object> identifierFunction(final SyncDomainService<T> service) {
        return new Function<T, Object>() {
            @Override
            public Object apply(T data) {
                return service.identifier(data);
            }
        };
    }

    private <T extends Domain, R> void doSync(HttpServletRequest request, HttpServletResponse response) throws IOException {

        SyncRequestEvent.SyncRequestEventBuilder<R> builder =
                SyncRequestEvent.<R>builder()
                        .acceptor(this)
                        .request(request)
                        .response(response);

        // An unknown URI segment gives no transformer, so an onFailed event with
        // IllegalArgumentException is sent before the body is read.
        SyncTransformer<T, R> transformer = getTransformer(request);
        if (null == transformer) {
            listener.onFailed(builder.error(new IllegalArgumentException("解析规则不存在！")).build());
            return;
        }
        String body = StreamUtils.getStreamContents(request.getInputStream());
        // A blank body counts as success, with an empty data list and no comparator.
        if (StringUtils.isBlank(body)) {
            listener.onSuccess(builder.success(true).data(Collections.<R>emptyList()).build());
            return;
        }
        // The transformer supplies the Jackson element type used to parse the body.
        List<T> data = JacksonUtil.json2List(body, transformer.javaType());

        List<R> parsedResults = transform(data, transformer);

        try {
            CollectionComparator<Object, R> result = compare(parsedResults, transformer.syncService());
            listener.onSuccess(builder.success(true).data(parsedResults).comparator(result).build());
        } catch (Exception e) {
            e.printStackTrace();
            listener.onFailed(builder.data(parsedResults).error(e).build());
        }
    }

    @Override
    public void setListener(SyncRequestListener listener) {
        this.listener = listener;
    }

    /**
     * Indexes all records by id first, so each transform call can look up related records from the
     * same batch. A later record with a duplicate id replaces the earlier one in the map, yet
     * every record is still transformed in list order. Null or empty input gives an empty list.
     */
    private <T extends Domain, R> List<R> transform(List<T> data, SyncTransformer<T, R> transformer) {

        if (CollectionUtils.isNotEmpty(data)) {
            Map<String, T> domainMap = new HashMap<>();
            for (T domain : data) {
                domainMap.put(domain.getId(), domain);
            }

            List<R> parsedResults = new ArrayList<>();
            for (T domain : data) {
                parsedResults.add(transformer.transform(domain, domainMap));
            }
            return parsedResults;
        }
        return Collections.emptyList();
    }

    @SuppressWarnings("unchecked")
    private <T extends Domain, R> SyncTransformer<T, R> getTransformer(HttpServletRequest request) {
        // For example, /api/sync/user gives user, which selects the registered transformer.
        String uri = StringUtils.substringAfterLast(request.getRequestURI(), "sync/");

        // The double cast fits the registered transformer to the caller's T and R without any
        // runtime type check here.
        return (SyncTransformer<T, R>) (SyncTransformer) OAuth2SsoClientInitializer.acceptTransform(uri);
    }
}
