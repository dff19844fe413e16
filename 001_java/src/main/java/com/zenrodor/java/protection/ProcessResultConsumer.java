package com.zenrodor.java.protection;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.settings.ZenrodorSettings;

import io.reactivex.functions.Consumer;

final class ProcessResultConsumer implements Consumer {
    private final ProtectionController controller;
    private final String memberId;
    private final CancelToken cancelToken;

    private ProcessResultConsumer(ProtectionController controller, String memberId, CancelToken cancelToken) {
        this.controller = controller;
        this.memberId = memberId;
        this.cancelToken = cancelToken;
    }

    public final void accept(Object settings) {
        try {
            ProtectionController.access$700(this.controller, this.memberId, this.cancelToken, (ZenrodorSettings) settings);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    public static Consumer of(ProtectionController controller, String memberId, CancelToken cancelToken) {
        return new ProcessResultConsumer(controller, memberId, cancelToken);
    }

    private static <T extends Throwable> RuntimeException rethrow$(Throwable x) throws T {
        throw (T) x;
    }
}
