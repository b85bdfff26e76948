/*
 * Puts per-request values (correlation id, client address, user agent) into the SLF4J MDC before
 * the rest of the filter chain runs, so that log lines written while handling the request carry
 * them. The correlation id from the request header is also stored in CorrelationIdContext. The
 * finally block empties both stores after the chain returns, even when it throws.
 */
package io.selmevik.logging.filter;

import io.selmevik.logging.util.CorrelationIdContext;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.MDC;
import org.springframework.web.filter.RequestContextFilter;

/**
 * Filter to set the correlation id.
 */
public class LoggingContextFilter extends RequestContextFilter {

    public static final String HEADER_CORRELATION_ID = "X-Correlation-Id";

    public static final String MDC_CLIENT_IP = "client-ip";

    public static final String MDC_USER_AGENT = "user-agent";

    public static final String MDC_CORRELATION_ID = "correlation-id";

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                    FilterChain filterChain) throws ServletException, IOException {

        try {
            setCorrelationId(request);
            setRequestInfo(request);

            filterChain.doFilter(request, response);
        } finally {
            // Clears every MDC key on this thread, not only the three set here, so a pooled thread
            // starts its next request empty.
            MDC.clear();
            CorrelationIdContext.clearCorrelationId();
        }
    }

    private void setCorrelationId(HttpServletRequest request) {
        String correlationHeaderValue = request.getHeader(HEADER_CORRELATION_ID);
        // When the header is absent, getHeader returns null and the context is left unchanged, so
        // the next line copies whatever it already holds.
        if (correlationHeaderValue != null) {
            CorrelationIdContext.setCorrelationId(correlationHeaderValue);
        }
        MDC.put(MDC_CORRELATION_ID, CorrelationIdContext.getCorrelationId());
    }

    private void setRequestInfo(HttpServletRequest request) {
        // This is the immediate peer's address, which is the proxy's when the request passes
        // through one.
        MDC.put(MDC_CLIENT_IP, request.getRemoteAddr());
        MDC.put(MDC_USER_AGENT, request.getHeader("User-Agent"));
    }
}
