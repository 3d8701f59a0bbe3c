/*
 * Turns a captured auditing request into an audit record and sends it to an entry point from a
 * background thread pool. audit queues an AuditingTask. The task decodes the response bytes as
 * UTF-8 JSON and picks a message field: the strategy's first result identifier, or else the first
 * of msg, message and tip present in the map. It formats that value with the strategy name and
 * passes the record to the entry point's apply. Empty bodies, a null parse result or no matching
 * field give a "无响应数据" message, and any exception gives a record forced to failure that carries
 * the exception message.
 */
package com.miretec.oauth.entry.auditing;

import com.miretec.oauth.domain.auditing.AuditingRecord;
import com.miretec.oauth.domain.auditing.AuditingStrategy;
import com.miretec.oauth.entry.AuditingEntryPoint;
import com.miretec.oauth.utils.JacksonUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class AuditingExecutor {

    /**
     * Fallback keys, searched in this order only when the strategy defines no results; the first
     * key present in the response map wins.
     */
    private static final List<String> DEFAULT_MESSAGE_IDS = Arrays.asList("msg", "message", "tip");

    /**
     * With an unbounded LinkedBlockingQueue, ThreadPoolExecutor adds threads beyond the core size
     * only when the queue refuses a task, so tasks run one at a time on a single worker and wait
     * in an unlimited queue.
     */
    private final ExecutorService executorService = new ThreadPoolExecutor(1, 1000,
            0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>());


    /**
     * Returns at once; the record is built and sent later on the worker thread, so failures in the
     * entry point never reach the caller.
     */
    public void audit(AuditingEntryPoint entryPoint, AuditingRequest request) {
        this.executorService.execute(new AuditingTask(entryPoint, request));
    }


    @AllArgsConstructor
    private static class AuditingTask implements Runnable {

        private final AuditingEntryPoint entryPoint;

        private final AuditingRequest request;

        @Override
        public void run() {
            // A null body sends no record at all, unlike an empty body, which is still recorded
            // below.
            if (null == request.getContent()) return ;

            String response = new String(request.getContent(), StandardCharsets.UTF_8);

            try{
                // 响应内容为空
                if (request.getContent().length == 0) {
                    this.entryPoint.apply(this.buildRecord("无响应数据", request.getStrategy()));
                    return ;
                }

                @SuppressWarnings("unchecked")
                Map<String, Object> resultMap = JacksonUtil.json2Map(response);
                List<AuditingStrategy.InterfaceResult> results = request.getStrategy().getResults();

                String identifier = null;
                if (null == resultMap) {
                    this.entryPoint.apply(this.buildRecord("无响应数据", this.request.getStrategy()));
                    return ;
                }

                // Only the first configured result is consulted. If its identifier key is absent,
                // MapUtils.getString returns null and MessageFormat renders it as "null". For
                // example, strategy "删除用户" with no results and response {"msg":"ok"} gives
                // "操作：删除用户，结果:ok".
                if (CollectionUtils.isNotEmpty(results)) {
                    identifier = results.get(0).getIdentifier();
                } else {
                    for (String key : DEFAULT_MESSAGE_IDS) {
                        if (resultMap.containsKey(key)) { identifier = key ; break ; }
                    }
                }

                this.entryPoint.apply(this.buildRecord(
                        null == identifier ? "无响应数据" : MapUtils.getString(resultMap, identifier),
                        this.request.getStrategy()));
            }catch (Exception e){
                // Parse or send failures are retried once as a failed record; if that second apply
                // throws IOException it is only printed.
                e.printStackTrace();
                try {
                    AuditingRecord record = this.buildRecord(e.getMessage(), this.request.getStrategy());
                    record.setSuccess(false);
                    this.entryPoint.apply(record);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        /**
         * The success flag comes from the HTTP status captured in the request, not from the
         * response body; the error path overrides it afterwards.
         */
        private AuditingRecord buildRecord(String message, AuditingStrategy strategy) {
            return AuditingRecord
                    .builder()
                    .ip(this.request.getAddress())
                    .success(this.request.isSuccess())
                    .message(MessageFormat.format("操作：{0}，结果:{1}", strategy.getName(), message))
                    .accessToken(this.request.getAccessToken())
                    .build();
        }

    }

}
