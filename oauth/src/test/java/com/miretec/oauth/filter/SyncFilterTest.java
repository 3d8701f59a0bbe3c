/*
 * Drives SyncFilter with mock requests against an in-memory store. Each test starts from one
 * seeded user with id 1, sends a JSON array of SSO users under some method and path, and checks
 * the success and data fields of the JSON reply. POST adds only unknown ids, PATCH merges non-null
 * fields into stored users, PUT replaces them and adds new ones, DELETE removes matches, and a
 * path or method without a handler yields success false.
 */
package com.miretec.oauth.filter;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.miretec.oauth.TestClient;
import com.miretec.oauth.configuration.sync.SyncDomainService;
import com.miretec.oauth.configuration.sync.biz.UserInfoSyncTransformer;
import com.miretec.oauth.domain.raw.LocalUser;
import com.miretec.oauth.domain.raw.SSOUserInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * /oauth/sync/* through SyncFilter, with the application's part (transformer and in-memory domain
 * service) written here.
 */
class SyncFilterTest {

    /**
     * Static and ordered so the anonymous service and the tests see the same records; keys are
     * outerId values.
     */
    private static final Map<Object, LocalUser> STORE = new LinkedHashMap<>();
    private static SyncFilter filter;

    /** The application's transformer: SSO users become LocalUser records keyed by outerId. */
    static class UserTransformer extends UserInfoSyncTransformer<LocalUser> {
        @Override
        public LocalUser transform(SSOUserInfo source, Map<String, SSOUserInfo> targets) {
            // Copies only id, username, name and phone, so any of these absent from the incoming
            // JSON is null in the new record.
            return LocalUser.builder().outerId(source.getId()).username(source.getUsername())
                    .name(source.getName()).phone(source.getPhone()).build();
        }

        @Override
        public SyncDomainService<LocalUser> syncService() {
            return new SyncDomainService<LocalUser>() {
                @Override
                public LocalUser getOne(Object identifier) {
                    return STORE.get(identifier);
                }

                @Override
                public List<LocalUser> getList(List<Object> identifiers) {
                    List<LocalUser> found = new ArrayList<>();
                    // Identifiers missing from the store are dropped, so the result can be shorter
                    // than the input; for example, [1, 9] gives only user 1.
                    identifiers.stream().filter(STORE::containsKey).forEach(id -> found.add(STORE.get(id)));
                    return found;
                }

                @Override
                public List<LocalUser> saveAll(List<LocalUser> domains) {
                    // Keyed by outerId, so saving an existing id replaces the whole record.
                    domains.forEach(user -> STORE.put(user.getOuterId(), user));
                    return domains;
                }

                @Override
                public List<LocalUser> updateAll(List<LocalUser> domains) {
                    // Replaces records outright, so the field merge that PATCH shows must happen
                    // before the list reaches this method.
                    return saveAll(domains);
                }

                @Override
                public List<LocalUser> deleteAll(List<LocalUser> domains) {
                    domains.forEach(user -> STORE.remove(user.getOuterId()));
                    return domains;
                }

                @Override
                public Object identifier(LocalUser domain) {
                    return domain.getOuterId();
                }
            };
        }
    }

    @BeforeAll
    static void setUp() throws Exception {
        TestClient.init();
        // The instance is discarded, so later calls on /oauth/sync/users rely only on what
        // constructing it does.
        new UserTransformer();
        filter = new SyncFilter();
        // An empty MockFilterConfig supplies no init parameters.
        filter.init(new MockFilterConfig());
    }

    @BeforeEach
    void store() {
        // Cleared and reseeded before each test because the store is static and tests would
        // otherwise see each other's writes.
        STORE.clear();
        STORE.put("1", LocalUser.builder().outerId("1").username("zhang").name("张三").phone("111").build());
    }

    private Map<?, ?> sync(String method, String uri, String body) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest(method, uri);
        request.setContent(body.getBytes(StandardCharsets.UTF_8));
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The chain does nothing, so any reply has to be written by the filter itself.
        filter.doFilter(request, response, (req, res) -> { });
        return new ObjectMapper().readValue(response.getContentAsString(), Map.class);
    }

    @Test
    void postStoresOnlyNewUsers() throws Exception {
        Map<?, ?> result = sync("POST", "/oauth/sync/users",
                "[{\"id\":\"1\",\"username\":\"zhang\",\"name\":\"改名\"},{\"id\":\"2\",\"username\":\"li\",\"name\":\"李四\"}]");

        assertThat(result.get("success")).isEqualTo(true);
        assertThat((List<?>) result.get("data")).hasSize(2);
        // User 1 keeps its stored name, so POST does not update existing users even though data
        // lists both entries.
        assertThat(STORE.get("1").getName()).isEqualTo("张三");
        assertThat(STORE.get("2").getUsername()).isEqualTo("li");
    }

    @Test
    void patchMergesAndPutReplaces() throws Exception {
        String incoming = "[{\"id\":\"1\",\"username\":\"zhang\",\"name\":\"张三丰\"}]";

        // The incoming JSON has no phone, so the stored phone 111 survives only because PATCH
        // merges.
        assertThat(sync("PATCH", "/oauth/sync/users", incoming).get("success")).isEqualTo(true);
        assertThat(STORE.get("1").getName()).isEqualTo("张三丰");
        assertThat(STORE.get("1").getPhone()).isEqualTo("111");

        // PUT stores the transformed record whole, and its phone is null.
        assertThat(sync("PUT", "/oauth/sync/users", incoming).get("success")).isEqualTo(true);
        assertThat(STORE.get("1").getName()).isEqualTo("张三丰");
        assertThat(STORE.get("1").getPhone()).isNull();
    }

    @Test
    void putInsertsNewUsers() throws Exception {
        sync("PUT", "/oauth/sync/users", "[{\"id\":\"3\",\"username\":\"wang\"}]");

        assertThat(STORE).containsKeys("1", "3");
    }

    @Test
    void deleteRemovesMatchedUsers() throws Exception {
        // Id 9 matches nothing, yet the call still succeeds.
        Map<?, ?> result = sync("DELETE", "/oauth/sync/users", "[{\"id\":\"1\"},{\"id\":\"9\"}]");

        assertThat(result.get("success")).isEqualTo(true);
        assertThat(STORE).isEmpty();
    }

    @Test
    void uriWithoutTransformerFails() throws Exception {
        // No transformer handles organizations.
        Map<?, ?> result = sync("POST", "/oauth/sync/organizations", "[{\"id\":\"1\"}]");

        assertThat(result.get("success")).isEqualTo(false);
    }

    @Test
    void methodWithoutAcceptorFails() throws Exception {
        // GET has no sync action bound, and the body is empty.
        assertThat(sync("GET", "/oauth/sync/users", "").get("success")).isEqualTo(false);
    }
}
