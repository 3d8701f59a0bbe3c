package com.miretec.oauth.shiro.transform.impl;

import com.miretec.oauth.shiro.context.ShiroFilterHolder;
import com.miretec.oauth.shiro.delegate.DelegatingRealm;
import com.miretec.oauth.shiro.delegate.DelegatingSessionManager;
import com.miretec.oauth.shiro.delegate.DelegatingSubjectDAO;
import com.miretec.oauth.shiro.delegate.DelegatingSubjectFactory;
import com.miretec.oauth.shiro.filter.ShiroOAuthFilter;
import com.miretec.oauth.shiro.realm.OAuthRealm;
import com.miretec.oauth.shiro.transform.ShiroConfigModifier;
import com.miretec.oauth.shiro.utils.ShiroSessionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.Filter;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.shiro.realm.Realm;
import org.apache.shiro.web.filter.AccessControlFilter;
import org.apache.shiro.web.filter.PathConfigProcessor;
import org.apache.shiro.web.filter.mgt.DefaultFilterChainManager;
import org.apache.shiro.web.filter.mgt.NamedFilterList;
import org.apache.shiro.web.filter.mgt.PathMatchingFilterChainResolver;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;
import org.apache.shiro.web.mgt.WebSecurityManager;
import org.apache.shiro.web.servlet.AbstractShiroFilter;

/**
 * @description: 自定义的shiro注入下毒
 */
@Slf4j
@Data
public class MonkeyShiroConfigModifier implements ShiroConfigModifier {

    /**
     * web安全经理
     */
    private WebSecurityManager manager;
    /**
     * shiro过滤器
     */
    private AbstractShiroFilter filter;
    /**
     * OAuth领域
     */
    private OAuthRealm realm;

    public MonkeyShiroConfigModifier(WebSecurityManager manager, AbstractShiroFilter shiroFilter, OAuthRealm realm) {
        this.manager = manager;
        this.filter = shiroFilter;
        this.realm = realm;
        this.modify();
    }

    /**
     * 修改
     */
    private void modify() {
        log.info("【Shiro入侵】：====================开始入侵shiro配置。。。============");
        enhanceSecurityManager(this.manager);
        enhanceFilterBean(filter);
        log.info("【Shiro入侵】：====================Shiro配置修改完成，已生效============");
    }


    private void proxyTarget(DefaultWebSecurityManager manager) {
        //设置子类代理
        manager.setSubjectDAO(new DelegatingSubjectDAO(manager.getSubjectDAO()));
        manager.setSessionManager(DelegatingSessionManager.create(manager.getSessionManager()));
        manager.setSubjectFactory(new DelegatingSubjectFactory(manager.getSubjectFactory()));
        manager.setRealms(delegateRealms(manager.getRealms()));
    }

    @Override
    public void enhanceSecurityManager(WebSecurityManager securityManager) {
        // Other WebSecurityManager types are left unchanged, and the OAuth realm is then not
        // added.
        if (securityManager instanceof DefaultWebSecurityManager) {
            DefaultWebSecurityManager manager = (DefaultWebSecurityManager) securityManager;
            manager.setSessionManager(ShiroSessionUtils.enhance(manager.getSessionManager()));
            // Copying into a new list lets the realm be appended without changing the manager's
            // collection. setRealms then passes the full list, with the OAuth realm last, on to
            // the authenticator and authorizer.
            List<Realm> realms = new ArrayList<>(manager.getRealms());
            realms.add(realm);
            manager.setRealms(realms);
        }
    }

    private List<Realm> delegateRealms(Collection<Realm> realms) {
        return realms.stream().map(DelegatingRealm::delegate)
                .collect(Collectors.toList());
    }

    @Override
    public void enhanceFilterBean(AbstractShiroFilter shiroFilter) {
        // Assumes the standard path-matching resolver and the default chain manager; any other
        // type fails with a ClassCastException.
        PathMatchingFilterChainResolver chainResolver = (PathMatchingFilterChainResolver) shiroFilter.getFilterChainResolver();
        DefaultFilterChainManager filterChainManager = (DefaultFilterChainManager) chainResolver.getFilterChainManager();
        //获取原本的filter的class，便于过滤不需要处理的过滤器
        Map<Class<?>, String> classNameMap = filterChainManager.getFilters().entrySet().stream()
                .collect(Collectors.toMap(entry -> entry.getValue().getClass(), Map.Entry::getKey, (a, b) -> a));
        // Inserts are collected here and run only after the stream over the chains ends, because
        // adding to a NamedFilterList while it is streamed would change the list under iteration.
        List<Modifier> modifiers = new ArrayList<>();

        filterChainManager.createChain("/oauth/**", "anon");
        // The first matching chain wins, so the OAuth chain goes ahead of the host's chains, such
        // as a catch-all "/**".
        Map<String, NamedFilterList> chains = new LinkedHashMap<>();
        chains.put("/oauth/**", filterChainManager.getChain("/oauth/**"));
        chains.putAll(filterChainManager.getFilterChains());
        filterChainManager.setFilterChains(chains);
        filterChainManager.getFilterChains().entrySet()
                .stream()
                .flatMap(entry -> entry.getValue().stream()
                        //过滤anon的过滤器,可以用class判断类型
                        .filter(filter -> !classNameMap.getOrDefault(filter.getClass(), "").equalsIgnoreCase("anon") && filter instanceof AccessControlFilter)
                        .map(filter -> new ShiroFilterHolder(entry.getValue(), (AccessControlFilter) filter)))
                .forEach(holder -> {
                    Filter filter = new ShiroOAuthFilter();
                    // Each call replaces the filter registered as "oauth", so the manager's map
                    // keeps only the last one while each chain keeps its own instance.
                    filterChainManager.addFilter("oauth", filter);
                    modifiers.add(() -> {
                        // The filter is bound to the chain's path pattern with no config, so its
                        // path matching applies to that chain's requests. It is then put at index
                        // 0 so it runs before the host's filters.
                        NamedFilterList filterList = holder.getFilterList();
                        ((PathConfigProcessor) filter).processPathConfig(filterList.getName(), null);
                        filterList.add(0, filter);
                    });
                });
        modifiers.forEach(Modifier::modify);
    }

    /**
     * shiro修改器
     */
    private interface Modifier {
        void modify();
    }


}
