package com.miretec.oauth.filter;

import com.miretec.oauth.common.sync.SyncAcceptors;
import com.miretec.oauth.common.sync.SyncRequestAcceptor;
import com.miretec.oauth.common.sync.SyncRequestListener;
import com.miretec.oauth.common.sync.support.SyncRequestEvent;
import com.miretec.oauth.utils.JacksonUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebFilter(filterName = "sync-filter", urlPatterns = {"/oauth/sync/*"})
public class SyncFilter extends ClientAwareFilter implements SyncRequestListener {

    @Override
    public void init(FilterConfig filterConfig) {
        super.init(filterConfig);
        SyncAcceptors.setListener(this);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        SyncRequestAcceptor acceptor = SyncAcceptors.get(request);
        if (acceptor == null) {
            onFailed(SyncRequestEvent.builder().response((HttpServletResponse) response).build());
        } else {
            acceptor.sync((HttpServletRequest) request, (HttpServletResponse) response);
        }
    }

    @Override
    public <T> void onSuccess(SyncRequestEvent<T> event) {
        writeResponse(event.getResponse(), event);
    }

    @Override
    public <T> void onFailed(SyncRequestEvent<T> event) {
        writeResponse(event.getResponse(), event);
    }

    // Both callbacks serialize the event object with Jackson; encoding and content type are set
    // before getWriter so the writer uses UTF-8. Closing the writer finishes the response, and an
    // IOException is only printed.
    private void writeResponse(HttpServletResponse response, SyncRequestEvent data) {
        response.setCharacterEncoding("UTF-8");
        // 输出流由 try-with-resources 关闭
        response.setContentType("application/json; charset=utf-8");
        try (PrintWriter out = response.getWriter()) {
            out.print(JacksonUtil.toJson(data));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
