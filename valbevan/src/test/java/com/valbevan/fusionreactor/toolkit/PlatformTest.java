package com.valbevan.fusionreactor.toolkit;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

class PlatformTest {

	@Test
	void platformFlagsAndJvmtiNamesMatchThisMachine() {
		// The expected flags come from this JVM's own properties, so the test holds on any
		// machine.
		String os = System.getProperty("os.name").toLowerCase();
		String arch = System.getProperty("os.arch").toLowerCase();
		assertEquals(os.contains("linux"), OSUtils.isLinux());
		assertEquals(os.startsWith("win"), OSUtils.isWindows());
		assertEquals(os.startsWith("mac"), OSUtils.isMac());
		assertEquals(arch.startsWith("aarch64"), OSUtils.isAArch64());

		String lib = JvmtiHelper.getJvmtiLibraryNameForOS();
		if (OSUtils.isLinux()) {
			assertEquals(OSUtils.isAArch64() ? "libfrjvmti_aarch64.so" : "libfrjvmti_x64.so", lib);
		}
		// The path is joined with File.separator. The regex is checked against the "/" form.
		assertEquals("-agentpath:/opt/fr" + File.separator + lib, JvmtiHelper.getJvmtiAgentPath("/opt/fr"));
		assertTrue(("-agentpath:/opt/fr/" + lib).matches(JvmtiHelper.getJvmtiAgentRegexForOS()));
		// this JVM was started without the library
		assertNull(JvmtiHelper.getInstalledJvmtiAgentPath());
		// The name after "$func" is lower-cased. A class name without "$func" gives null.
		assertEquals("myfn", JvmtiHelper.getCFFunctionFromClassname("cfpage$funcMYFN"));
		assertNull(JvmtiHelper.getCFFunctionFromClassname("cfpage"));
	}

	@Test
	void commandOutputAndFailure() throws IOException {
		// Needs sh, so it is skipped on Windows.
		assumeFalse(OSUtils.isWindows());
		// On success only stdout is returned, and stderr is ignored.
		assertEquals("out\n", OSUtils.runCommand(new String[] {"sh", "-c", "echo out; echo noise >&2"}));
		IOException failure = assertThrows(IOException.class,
				() -> OSUtils.runCommand(new String[] {"sh", "-c", "echo out; echo bad >&2; exit 3"}));
		// A non-zero exit throws "Error:<code>:<stderr>".
		assertEquals("Error:3:bad", failure.getMessage());
		failure = assertThrows(IOException.class, () -> OSUtils.runCommand(new String[] {"sh", "-c", "echo only; exit 1"}));
		// When stderr is empty, the message uses stdout instead.
		assertEquals("Error:1:only", failure.getMessage());
	}
}
