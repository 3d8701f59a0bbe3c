/*
 * Chooses subject persistence per request. OAuth requests use a DefaultSubjectDAO with session
 * storage disabled, so subject state is not written into a session, while other requests use the
 * wrapped DAO. In either mode an UnknownSessionException from the first DAO makes it retry the
 * same call on the other.
 */
package com.miretec.oauth.shiro.delegate;

import com.miretec.oauth.spring.utils.RequestContext;

import org.apache.shiro.mgt.DefaultSessionStorageEvaluator;
import org.apache.shiro.mgt.DefaultSubjectDAO;
import org.apache.shiro.mgt.SubjectDAO;
import org.apache.shiro.session.UnknownSessionException;
import org.apache.shiro.subject.Subject;

public class DelegatingSubjectDAO implements SubjectDAO {
    private final SubjectDAO delegated;
    private final SubjectDAO simple;

    public DelegatingSubjectDAO(SubjectDAO delegated) {
        this.delegated = delegated;
        this.simple = buildSessionLessDAO();
    }

    @Override
    public Subject save(Subject subject) {
        // For example, saving on an OAuth request tries the sessionless DAO first and falls back
        // to the wrapped one only if the session is unknown.
        if (RequestContext.isOAuth()) {
            try {
                return simple.save(subject);
            } catch (UnknownSessionException e) {
                return delegated.save(subject);
            }
        } else {
            try {
                return delegated.save(subject);
            } catch (UnknownSessionException e) {
                return simple.save(subject);
            }
        }
    }

    @Override
    public void delete(Subject subject) {
        if (RequestContext.isOAuth()) {
            try {
                simple.delete(subject);
            } catch (UnknownSessionException e) {
                delegated.delete(subject);
            }
        } else {
            try {
                delegated.delete(subject);
            } catch (UnknownSessionException e) {
                simple.delete(subject);
            }
        }
    }

    private SubjectDAO buildSessionLessDAO() {
        DefaultSubjectDAO subjectDAO = new DefaultSubjectDAO();
        DefaultSessionStorageEvaluator defaultSessionStorageEvaluator = new DefaultSessionStorageEvaluator();
        // Disabling storage means save() leaves principals and authentication state out of the
        // session.
        defaultSessionStorageEvaluator.setSessionStorageEnabled(false);
        subjectDAO.setSessionStorageEvaluator(defaultSessionStorageEvaluator);
        return subjectDAO;
    }
}
