/*
 * Forwards each createSubject call unchanged to the wrapped factory and adds no behaviour of its
 * own.
 */
package com.miretec.oauth.shiro.delegate;

import org.apache.shiro.mgt.SubjectFactory;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.SubjectContext;

public class DelegatingSubjectFactory implements SubjectFactory {
    private final SubjectFactory delegated;

    public DelegatingSubjectFactory(SubjectFactory delegated) {
        this.delegated = delegated;
    }

    @Override
    public Subject createSubject(SubjectContext context) {
        return delegated.createSubject(context);
    }
}
