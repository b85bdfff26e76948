/*
 * Checks that LoggingContextFilter puts the correlation id, client address and user agent into the
 * MDC while the chain runs. It also checks that the MDC is emptied afterwards, even when the chain
 * throws.
 */
package io.selmevik.logging.filter;

import static org.junit.Assert.*;

import io.selmevik.logging.util.CorrelationIdContext;

import java.util.Map;

import org.junit.Test;
import org.slf4j.MDC;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class LoggingContextFilterTest {

    /**
     * Copy of the MDC taken inside the chain, checked after doFilter returns.
     */
    private Map<String, String> seen;

    @Test
    public void putsRequestInfoIntoMdcAndClearsIt() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("X-Correlation-Id", "abc");
        request.addHeader("User-Agent", "curl");
        request.setRemoteAddr("127.0.0.1");

        new LoggingContextFilter().doFilter(request, new MockHttpServletResponse(),
                (req, res) -> seen = MDC.getCopyOfContextMap());

        // Exact map equality means the filter may add no other MDC keys.
        assertEquals(Map.of("correlation-id", "abc", "client-ip", "127.0.0.1", "user-agent", "curl"), seen);
        assertNull(MDC.getCopyOfContextMap());
    }

    @Test
    public void usesHeldIdWithoutHeaderAndClearsAfterException() throws Exception {
        // With no X-Correlation-Id header on the request, the filter should take this thread's
        // held id.
        CorrelationIdContext.setCorrelationId("held");
        try {
            new LoggingContextFilter().doFilter(new MockHttpServletRequest(), new MockHttpServletResponse(),
                    (req, res) -> {
                        seen = MDC.getCopyOfContextMap();
                        throw new IllegalStateException();
                    });
            // Reached only if the chain's exception did not escape doFilter.
            fail();
        } catch (IllegalStateException expected) {
        }

        assertEquals("held", seen.get("correlation-id"));
        assertNull(MDC.getCopyOfContextMap());
        // getCorrelationId makes a new id only when none is stored, so a value other than "held"
        // shows the filter cleared the held id.
        String newId = CorrelationIdContext.getCorrelationId();
        assertNotNull(newId);
        assertNotEquals("held", newId);
    }
}
