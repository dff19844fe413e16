package com.zenrodor.java.task;

import com.zenrodor.java.common.operation.OperationCanceledException;
import com.zenrodor.java.error.CancelledException;

import org.junit.jupiter.api.Test;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CancelTokenTest {

    @Test
    void cancelRunsTheCancelActionAndMakesThrowIfCancelledThrow() throws Exception {
        CancelToken token = new CancelToken();
        AtomicInteger aborted = new AtomicInteger();
        token.setCancelAction(aborted::incrementAndGet);

        token.throwIfCancelled();
        assertFalse(token.isCancelled());

        token.cancel();
        assertTrue(token.isCancelled());
        assertEquals(1, aborted.get());
        // callers catch the cancellation under the operation's name as well
        assertThrows(OperationCanceledException.class, token::throwIfCancelled);
        assertThrows(CancelledException.class, token::throwIfCancelled);
    }

    @Test
    void clearedCancelActionIsNotRun() {
        CancelToken token = new CancelToken();
        AtomicInteger aborted = new AtomicInteger();
        token.setCancelAction(aborted::incrementAndGet);
        token.clearCancelAction();

        token.cancel();
        assertEquals(0, aborted.get());
        assertTrue(token.isCancelled());
    }
}
