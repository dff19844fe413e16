package com.zenrodor.java.protection;

import com.zenrodor.java.c.h.protection.SyncItemRef;
import com.zenrodor.java.c.h.protection.SyncItemState;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.Codec;
import com.zenrodor.java.core.TestPlatform;
import com.zenrodor.java.crypto.DefaultEncryptionService;
import com.zenrodor.java.settings.LockSettings;

import io.reactivex.observers.TestObserver;
import org.junit.jupiter.api.BeforeAll;
import java.util.Map;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The app lock: the protection state locks and releases. */
class ProtectionServiceTest {

    @BeforeAll
    static void platform() {
        AppInfo.provider = TestPlatform.of(Map.of("isDebug", args -> false, "isInitialized", args -> true));
    }

    private static SyncItemRef current(ProtectionService service) {
        TestObserver<SyncItemRef> observer = service.observeState().test();
        return observer.values().get(observer.values().size() - 1);
    }

    @Test
    void passcodeLockLocksAtStartAndReleasesOnlyWithTheRightCode() {
        LockSettings settings = new LockSettings();
        settings.setPasscodeProtectionEnabled(true);
        settings.setPasscode("1234");
        LifecycleSource lifecycle = new LifecycleSource();
        ProtectionService service = new ProtectionService(lifecycle, settings);
        assertEquals(SyncItemRef.Protected, current(service));

        service.postEvent(SyncItemState.of("0000", AuthMethod.Passcode));
        assertEquals(SyncItemRef.Protected, current(service));
        assertEquals(1, settings.getFailedAttempts());

        service.postEvent(SyncItemState.ofCanceled());
        assertEquals(SyncItemRef.Protected, current(service));

        service.postEvent(SyncItemState.of("1234", AuthMethod.Passcode));
        assertEquals(SyncItemRef.Released, current(service));
        assertEquals(0, settings.getFailedAttempts());

        // going to the background and straight back stays released; Protect locks at once
        lifecycle.post(LifecycleEvent.Suspend);
        lifecycle.post(LifecycleEvent.Resume);
        assertEquals(SyncItemRef.Released, current(service));
        lifecycle.post(LifecycleEvent.Protect);
        assertEquals(SyncItemRef.Protected, current(service));
    }

    @Test
    void passphraseIsCheckedAgainstTheStoredHash() throws Exception {
        DefaultEncryptionService crypto = new DefaultEncryptionService();
        byte[] salt = crypto.createProtectionSalt();
        LockSettings settings = new LockSettings();
        settings.setPassphraseProtectionEnabled(true);
        settings.setPasswordHash(crypto.createProtectionHash("secret pass", salt, 5000), Codec.encode(salt, 2), 5000);
        ProtectionService service = new ProtectionService(new LifecycleSource(), settings);

        service.postEvent(SyncItemState.of("wrong pass", AuthMethod.Passphrase));
        assertEquals(SyncItemRef.Protected, current(service));
        service.postEvent(SyncItemState.of("secret pass", AuthMethod.Passphrase));
        assertEquals(SyncItemRef.Released, current(service));
    }

    @Test
    void withoutProtectionTheInitialStateIsReleased() {
        ProtectionService service = new ProtectionService(new LifecycleSource(), new LockSettings());
        assertEquals(SyncItemRef.Released, current(service));
    }
}
