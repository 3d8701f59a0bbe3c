/*
 * Pushes local users to the SSO server. send converts a given list through the shared provider,
 * and sendAll takes the provider's full list. Both go through innerSend, which PUTs the users to
 * the configured sync URI with client credentials and reads the success flag from the JSON reply.
 * Every path returns false rather than throwing when there is nothing to send, no usable provider
 * or properties, or an IO or IllegalStateException error.
 */
package com.miretec.oauth.common.sync;

import com.miretec.oauth.client.RestClient;
import com.miretec.oauth.common.OAuthContext;
import com.miretec.oauth.configuration.OAuth2SsoProperties;
import com.miretec.oauth.configuration.sync.SyncUserProvider;
import com.miretec.oauth.configuration.sync.user.AbstractUserProvider;
import com.miretec.oauth.domain.raw.LocalUser;
import com.miretec.oauth.filter.SyncUserFilter;
import com.miretec.oauth.utils.CastUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;

@Slf4j
public class SyncSender {

    @SuppressWarnings("unchecked")
    public static <T> boolean send(List<T> users) {
        if (CollectionUtils.isNotEmpty(users)) {
            SyncUserProvider<T> provider = SyncUserFilter.sharedProvider();
            // Only a provider extending AbstractUserProvider can turn caller objects into
            // LocalUser; with any other provider, send returns false.
            if (provider instanceof AbstractUserProvider) {
                AbstractUserProvider<T> standardProvider = CastUtils.cast(provider);
                List<LocalUser> localUsers = standardProvider.transform(users);
                return innerSend(localUsers);
            }
        }
        return false;
    }

    public static <T> boolean sendAll() {
        SyncUserProvider<T> provider = SyncUserFilter.sharedProvider();
        if (null != provider) {
            return innerSend(provider.provide());
        }
        return false;
    }

    private static boolean innerSend(List<LocalUser> users) {
        OAuth2SsoProperties properties = OAuthContext.getProperties();
        // Nothing is sent for a null or empty list or for missing properties.
        if(CollectionUtils.isEmpty(users) || null == properties) return false;

        try {
            Map<String, Object> result = RestClient.create()
                    .method(RestClient.HttpMethod.PUT)
                    .url(properties.getSyncUri())
                    .withCredentials().body(users).build().executeForMap();
            // True only when the reply maps success to Boolean true; a missing key or false gives
            // false.
            return result != null && BooleanUtils.isTrue((Boolean) result.get("success"));
        } catch (IOException e) {
            log.error("【OAuth Rest】同步用户失败！", e);
        } catch (IllegalStateException e) {
            log.error("【OAuth Rest】通信时发生异常，请检查配置！");
        }
        return false;
    }
}
