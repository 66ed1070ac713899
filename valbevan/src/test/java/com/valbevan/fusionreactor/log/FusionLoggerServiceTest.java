package com.valbevan.fusionreactor.log;

import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.logging.Level;

import static org.junit.jupiter.api.Assertions.*;

class FusionLoggerServiceTest {

	@TempDir
	File folder;

	@AfterEach
	void restore() {
		// Cleared so the service one test installs is not seen by the next.
		FusionLoggerServiceHook.setLogger(null);
	}

	private static String tail(IFusionLoggerService logger, String log) {
		StringBuffer text = new StringBuffer();
		logger.getLogTail(log, text, false);
		return text.toString();
	}

	@Test
	void namedLogIsWrittenAndReadBack() {
		FusionLoggerService service = new FusionLoggerService(folder);
		FusionLoggerServiceHook.setLogger(service);
		IFusionLoggerService logger = FusionLoggerServiceHook.getLogger();

		logger.log("pointcuts", Level.INFO, "Applying pointcuts", new IllegalStateException("why"));
		// FINEST is below what an unconfigured log accepts, so this line is dropped.
		logger.log("pointcuts", Level.FINEST, "hidden");
		logger.logFromSource("pointcuts", "a.B", "run", "from source", "worker", 7L);
		// A message without a log name goes to the "reactor" log.
		logger.log("reactor started");

		assertEquals(new File(folder, "pointcuts.log"), logger.getLogfile("pointcuts"));
		String text = tail(logger, "pointcuts");
		assertTrue(text.startsWith("# pointcuts log, format version 4"), text);
		assertTrue(text.contains(" INFO [" + Thread.currentThread().getName() + ":"), text);
		// A throwable is written on the line after its message.
		assertTrue(text.contains("Applying pointcuts\njava.lang.IllegalStateException: why"), text);
		// logFromSource writes "[thread:id] class.method: message".
		assertTrue(text.contains("[worker:7] a.B.run: from source"), text);
		assertFalse(text.contains("hidden"));
		assertTrue(tail(logger, "reactor").contains("reactor started"));

		StringBuffer cut = new StringBuffer();
		logger.getLogTail("pointcuts", cut, true);
		assertEquals(text, cut.toString());
		assertTrue(logger.deleteLog("reactor"));
		assertFalse(logger.getLogfile("reactor").exists());
	}

	@Test
	void levelsFollowTheLongestSuffix() {
		FusionLoggerService logger = new FusionLoggerService(folder);
		// The level comes from the longest configured suffix of the name. "eden-young" falls back
		// to "young" (FINE). "gc-young" has its own SEVERE, and OFF refuses even SEVERE. Unmatched
		// names accept INFO but not FINE.
		logger.setLevel("young", Level.FINE);
		logger.setLevel("gc-young", Level.SEVERE);
		logger.setLevel("memory-young", Level.OFF);
		assertTrue(logger.isLoggable("eden-young", Level.FINE));
		assertFalse(logger.isLoggable("gc-young", Level.WARNING));
		assertFalse(logger.isLoggable("memory-young", Level.SEVERE));
		assertFalse(logger.isLoggable("jdbc", Level.FINE));
		assertTrue(logger.isLoggable("jdbc", Level.INFO));
		// A null level removes the entry, so the name falls back to the default.
		logger.setLevel("young", null);
		assertFalse(logger.isLoggable("eden-young", Level.FINE));
	}

	@Test
	void rotationTruncationAndShutdown() throws Exception {
		FusionLoggerService logger = new FusionLoggerService(folder);
		logger.log("jdbc", "first");
		// Rotation moves the current file to a "jdbc-" name ending in digits. Later writes start a
		// new file.
		logger.rotateLogPath();
		logger.log("jdbc", "second");

		File[] rotated = folder.listFiles((dir, name) -> name.startsWith("jdbc-"));
		assertEquals(1, rotated.length);
		assertTrue(logger.endsNumeric(rotated[0]));
		assertFalse(logger.endsNumeric(logger.getLogfile("jdbc")));
		assertTrue(Files.readString(rotated[0].toPath()).contains("first"));
		assertTrue(tail(logger, "jdbc").contains("second") && !tail(logger, "jdbc").contains("first"));

		logger.truncateLogFile("jdbc");
		assertEquals(0, logger.getLogfile("jdbc").length());
		// After shutdown, writes are dropped until initLogging runs again.
		logger.shutdown();
		logger.log("jdbc", "dropped");
		assertEquals("", tail(logger, "jdbc"));
		logger.initLogging(false);
		logger.log("jdbc", "again");
		assertTrue(tail(logger, "jdbc").contains("again"));
	}

	@Test
	void valuesAreWrittenAsOneField() {
		FusionLoggerService logger = new FusionLoggerService(folder);
		// Quotes, newlines and backslashes are escaped. toLogString turns CR LF into one space and
		// null into "-".
		assertEquals("\"say \\\"hi\\\"\\nC:\\\\\"", logger.toLogQuotedString("say \"hi\"\nC:\\"));
		assertEquals("a b", logger.toLogString("a\r\nb"));
		assertEquals("-", logger.toLogString((String) null));
		assertEquals("-", logger.toLogString((Long) null));
		assertEquals("42", logger.toLogString(42));
	}
}
