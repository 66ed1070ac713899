package com.valbevan.fusionreactor.agent.utils;

import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.ClassWriter;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class PointCutUtilTest {

	@Test
	void aSuperclassSeenOnlyByTheClassLoaderIsWalked(@TempDir Path dir) throws Exception {
		Files.createDirectories(dir.resolve("app"));
		Files.write(dir.resolve("app/Middle.class"), classFile("app/Middle", "app/Base"));
		// With a null parent, app/Middle is found only through this loader; Leaf is passed as
		// bytes and app/Base exists nowhere, so only the superclass names are walked.
		try (URLClassLoader loader = new URLClassLoader(new URL[]{dir.toUri().toURL()}, null)) {
			assertTrue(PointCutUtil.extendsType(new ClassReader(classFile("app/Leaf", "app/Middle")), "app/Base", loader));
		}
	}

	private static byte[] classFile(String name, String superName) {
		ClassWriter writer = new ClassWriter(0);
		// No methods or code, so a writer with flag 0 needs no frames or maxima.
		writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, name, null, superName, null);
		writer.visitEnd();
		return writer.toByteArray();
	}
}
