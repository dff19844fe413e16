package com.zenrodor.java.error;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertThrows;

class CancellationTokenTest {

    @Test
    void throwsOnlyAfterCancel() throws Exception {
        CancellationToken token = new CancellationToken();
        token.throwIfCancelled();

        token.cancel();
        assertThrows(CancelledException.class, token::throwIfCancelled);
    }
}
