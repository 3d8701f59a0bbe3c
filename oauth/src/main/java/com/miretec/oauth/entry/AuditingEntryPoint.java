package com.miretec.oauth.entry;

import com.miretec.oauth.domain.auditing.AuditingRecord;
import com.miretec.oauth.domain.auditing.AuditingStrategy;

import java.io.IOException;
import java.util.List;

/**
 * 请求审计明细信息。
 */
public interface AuditingEntryPoint {

    /**
     * 获取有效审计日志策略。
     *
     * @return 有效审计日志策略。
     */
    List<AuditingStrategy> getStrategies();

    /**
     * 应用审计日志信息。
     *
     * @param record 审计信息。
     */
    void apply(AuditingRecord record) throws IOException;
}
