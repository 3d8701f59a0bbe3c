/*
 * Organization tree node that adds a simple name and an OrgAttribute to the inherited tree fields.
 */
package com.miretec.oauth.domain.raw;

import com.miretec.oauth.domain.enums.OrgAttribute;

import lombok.Getter;
import lombok.Setter;

/**
 * 组织结构信息。
 */
@Getter
@Setter
public class Organization extends TreeDomain<Organization> {

    private String simpleName;
    private OrgAttribute attribute;

}
