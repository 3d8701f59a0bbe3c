/*
 * Self-typed base for tree domain objects, so each node's children list holds its own concrete
 * type.
 */
package com.miretec.oauth.domain.raw;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 树形结构信息域对象基类。
 */
@Getter
@Setter
public abstract class TreeDomain<T extends TreeDomain<T>> extends Domain {

    private String parentId;
    private Integer depth;
    private List<T> children;

}
