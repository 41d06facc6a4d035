/*
 * Tests that SentryExceptionChainFactory turns a throwable and its causes into a list ordered
 * deepest cause first. An ExceptionMechanismException wrapper gets no entry, and its mechanism and
 * thread id move onto the exception it wraps. A loop in the cause chain ends the list.
 */
package io.sentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import io.sentry.exception.ExceptionMechanismException;
import io.sentry.protocol.Mechanism;
import io.sentry.protocol.SentryException;

import java.io.IOException;
import java.util.List;

import org.junit.Test;

public class SentryExceptionChainFactoryTest {

    private final SentryExceptionChainFactory factory = new SentryExceptionChainFactory(new SentryStackTraceFactory(new SentryOptions()));

    @Test
    public void causesComeDeepestFirstAndAMechanismIsUnwrapped() {
        IllegalStateException root = new IllegalStateException("root");
        IOException middle = new IOException("middle", root);
        Mechanism mechanism = new Mechanism();
        mechanism.setType("handler");
        Thread worker = new Thread("worker");
        ExceptionMechanismException top = new ExceptionMechanismException(mechanism, middle, worker);

        List<SentryException> list = factory.getSentryExceptions(top);

        // Three throwables give two entries because the wrapper itself is dropped.
        assertEquals(2, list.size());
        assertEquals("IllegalStateException", list.get(0).getType());
        assertEquals("java.lang", list.get(0).getModule());
        assertEquals("root", list.get(0).getValue());
        assertEquals("IOException", list.get(1).getType());
        // The wrapped IOException is the outermost entry, so it comes last in the list.
        assertSame(mechanism, list.get(1).getMechanism());
        assertEquals(Long.valueOf(worker.getId()), list.get(1).getThreadId());
    }

    @Test
    public void aCauseChainThatLoopsBackStops() {
        RuntimeException first = new RuntimeException("first");
        RuntimeException second = new RuntimeException("second", first);
        // This closes a loop: first's cause is second, and second's cause is first.
        first.initCause(second);

        List<SentryException> list = factory.getSentryExceptions(first);

        // Each throwable appears only once. Second is the cause of first, so it comes first.
        assertEquals(2, list.size());
        assertEquals("second", list.get(0).getValue());
        assertEquals("first", list.get(1).getValue());
    }
}
