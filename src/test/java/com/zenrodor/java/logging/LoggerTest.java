package com.zenrodor.java.logging;

import com.zenrodor.java.common.json.JsonMapper;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.PlatformProvider;
import com.zenrodor.java.core.TestPlatform;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.ui.util.local.LocalPathFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LoggerTest {
    @TempDir
    Path home;

    private final List<LogEntry> handedOver = new ArrayList<>();
    private boolean debug;
    private PlatformProvider previousProvider;

    @BeforeEach
    void installPlatform() {
        previousProvider = AppInfo.provider;
        LocalFile.fileFactory = new LocalPathFactory();
        AppInfo.provider = TestPlatform.of(Map.of(
                "isDebug", args -> debug,
                "printLogEntry", args -> handedOver.add((LogEntry) args[0]),
                "getLogDirectory", args -> home.toString()));
    }

    @AfterEach
    void restore() {
        debug = false;
        Logger.getCommon().setCategoryFilter(LogCategory.All);
        Logger.setEnabled(false);
        AppInfo.provider = previousProvider;
    }

    @Test
    void debugModeHandsEntriesOverTaggedWithTheirCategoryAndLevel() {
        debug = true;
        Logger.getNetwork().info("x=%d", 5);
        Logger.getUi().errorWithThrowable("failed", new IllegalStateException("boom"));

        assertEquals(2, handedOver.size());
        LogEntry info = handedOver.get(0);
        assertEquals("Network", info.getTag());
        assertEquals(LogLevel.Info, info.getType());
        assertEquals("x=5\n", info.getMessage());

        LogEntry error = handedOver.get(1);
        assertEquals("UI", error.getTag());
        assertEquals(LogLevel.Error, error.getType());
        assertTrue(error.getMessage().contains("Type: IllegalStateException"));
        assertTrue(error.getData().contains("boom"));
    }

    @Test
    void categoryFilterLetsOnlyItsCategoryThroughInDebugMode() {
        debug = true;
        Logger.getCore().setCategoryFilter(LogCategory.Network);
        Logger.getCore().info("core");
        Logger.proxy().warn("network");

        assertEquals(1, handedOver.size());
        assertEquals("network", handedOver.get(0).getMessage());
        assertEquals(LogLevel.Warn, handedOver.get(0).getType());
    }

    @Test
    void outsideDebugModeEntriesGoToTheLogFileAndDebugOutputIsDropped() throws Exception {
        Logger.setEnabled(true);
        Logger.getStorages().info("kept");
        Logger.getStorages().verbose("verbose");
        Logger.getInstance().debug("debug", "data");
        Logger.setEnabled(false);

        Path logFile = Path.of(Logger.getLogFilePath());
        assertEquals(home.resolve("debug.seclog"), logFile);
        List<String> lines = waitForLines(logFile);
        assertEquals(1, lines.size());
        Map<String, Object> entry = JsonMapper.JsonSerializer.parse(lines.get(0));
        assertEquals("kept", entry.get("Message"));
        assertEquals("Storages", entry.get("Tag"));
        assertTrue(handedOver.isEmpty());
    }

    private static List<String> waitForLines(Path file) throws Exception {
        for (int i = 0; i < 100 && !(Files.exists(file) && Files.size(file) > 0); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(100);
        return Files.readAllLines(file, StandardCharsets.UTF_8);
    }
}
