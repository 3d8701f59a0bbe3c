/*
 * Base class that gives subclasses a mutable string id with a Lombok getter and setter.
 */
package com.miretec.oauth.domain.raw;

import lombok.Getter;
import lombok.Setter;

/**
 * 领域对象基类
 */
@Getter
@Setter
public abstract class Domain {

    private String id;
}
