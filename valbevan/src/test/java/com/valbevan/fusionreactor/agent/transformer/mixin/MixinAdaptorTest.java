package com.valbevan.fusionreactor.agent.transformer.mixin;

import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.ClassVisitor;
import com.valbevan.fusionreactor.ext.asm.ClassWriter;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.api.httpclient.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class MixinAdaptorTest {

	/** A response class of this JDK's class-file version, which the verifier checks by its stack map frames. */
	public static class Response extends BasicHttpResponse {
		public Response() {
			super(HttpVersion.HTTP_1_1, 418, "I'm a teapot");
		}
	}

	/**
	 * Internal name with slashes, as class files use.
	 */
	private static final String NAME = Response.class.getName().replace('.', '/');

	@Test
	void mixinsCopiedByAWriterThatComputesNoFramesKeepTheirFrames() throws Exception {
		// The writer computes maxima only, so the adaptors must carry the mixin's stack map frames
		// over themselves; the verifier rejects this class version without valid frames.
		assertEquals(418, wovenStatusCode(writer -> new MultiMixinAdaptor(false, writer, NAME, List.of(new Mixin(HttpResponse.class)), Set.of(), Set.of())));
	}

	@Test
	void aMixinCopiedByAWriterThatComputesNoFramesKeepsItsFrames() throws Exception {
		assertEquals(418, wovenStatusCode(writer -> new MixinAdaptor(false, writer, new Mixin(HttpResponse.class), NAME)));
	}

	@Test
	void aMappingIntoASubpackageRenamesEachOccurrenceOnce() {
		Mapping relocate = new Mapping() {
			public String oldName() {
				return "org/acme/Req";
			}

			public String newName() {
				return "shaded/org/acme/Req";
			}

			public Class<? extends Annotation> annotationType() {
				return Mapping.class;
			}
		};
		// The new name contains the old one; the preemptive timeout fails the test if renaming
		// keeps rescanning its own output.
		assertEquals("(Lshaded/org/acme/Req;)Lshaded/org/acme/Req;", assertTimeoutPreemptively(Duration.ofSeconds(5),
				() -> MultiMixinAdaptor.determineNewMethodDescription("(Lorg/acme/Req;)Lorg/acme/Req;", new Mapping[]{relocate})));
	}

	/**
	 * Weaves the HttpClient response mixin into {@link Response} with a writer that computes maxima
	 * only, defines the result in a loader of its own and reads its status code through the mixin.
	 */
	private static int wovenStatusCode(Adaptor adaptor) throws Exception {
		ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		// Reads the compiled bytes of Response from beside this class.
		try (InputStream in = Response.class.getResourceAsStream("MixinAdaptorTest$Response.class")) {
			new ClassReader(in).accept(adaptor.over(writer), 0);
		}
		byte[] bytes = writer.toByteArray();
		// A loader of its own, parented to the test's, so the woven class can be defined under the
		// name Response already has; a null name takes it from the bytes.
		Class<?> woven = new ClassLoader(MixinAdaptorTest.class.getClassLoader()) {
			Class<?> define() {
				return defineClass(null, bytes, 0, bytes.length);
			}
		}.define();
		// The cast succeeds only if weaving added the mixin's interface.
		return ((HttpResponse.IFRHttpResponse) woven.getConstructor().newInstance()).$fr$getStatusCode();
	}

	private interface Adaptor {
		ClassVisitor over(ClassWriter writer) throws IOException;
	}
}
