package com.zenrodor.java.protection;

import com.zenrodor.java.c.h.protection.SyncItemState;
import com.zenrodor.java.settings.AccountHandler;

import io.reactivex.functions.Consumer;

final class ItemConsumer {

    static Consumer<SyncItemState> create(AccountHandler handler) {
        return itemState -> ProtectionService.addItemState(handler, itemState);
    }
}
