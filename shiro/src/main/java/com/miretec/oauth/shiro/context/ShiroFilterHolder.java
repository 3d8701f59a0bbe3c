/*
 * Mutable pair of a Shiro named filter list and an access-control filter, with a Lombok-generated
 * constructor, accessors, equality and toString.
 */
package com.miretec.oauth.shiro.context;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.shiro.web.filter.AccessControlFilter;
import org.apache.shiro.web.filter.mgt.NamedFilterList;

/**
 * Shiro Filter 初始化的上下文信息持有
 */
@Getter
@Setter
@EqualsAndHashCode
@AllArgsConstructor
@ToString
public class ShiroFilterHolder {
    private NamedFilterList filterList;
    private AccessControlFilter filter;
}
