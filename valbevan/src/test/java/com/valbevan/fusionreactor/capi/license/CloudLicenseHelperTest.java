package com.valbevan.fusionreactor.capi.license;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.*;

class CloudLicenseHelperTest {

	private static String basic(String pair) {
		return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
	}

	private static ILicense licenseWithKey(String key) {
		// Only getLicenseKey answers; every other ILicense method returns null, so a method with a
		// primitive return would throw when called.
		return (ILicense) Proxy.newProxyInstance(ILicense.class.getClassLoader(), new Class<?>[] {ILicense.class},
				(proxy, method, args) -> method.getName().equals("getLicenseKey") ? key : null);
	}

	private static ISessionProvider session(String id, String client) {
		return new ISessionProvider() {
			public String getSessionId() {
				return id;
			}

			public String getClientId() {
				return client;
			}
		};
	}

	@Test
	void headerFollowsSessionAndKey() {
		// The "ü" checks that the key is turned into UTF-8 bytes before Base64, as basic() does;
		// any other charset gives a different header.
		CloudLicenseHelper helper = new CloudLicenseHelper(licenseWithKey("key-ü"), session("s1", "c1"));
		assertEquals(basic("s1:key-ü"), helper.getAuthHeader());
		helper.updateSessionId("s2");
		assertEquals(basic("s2:key-ü"), helper.getAuthHeader());
		helper.updateLicenseKey("k2");
		assertEquals(basic("s2:k2"), helper.getAuthHeader());
		// updateClientId reports a change: the current id gives false and a new one gives true.
		assertFalse(helper.updateClientId("c1"));
		assertTrue(helper.updateClientId("c2"));
	}

	@Test
	void missingSessionAndKeyGiveAnEmptyPair() {
		// A null session id and a null key each become empty, leaving only the ":" separator.
		assertEquals(basic(":"), new CloudLicenseHelper(licenseWithKey(null), session(null, null)).getAuthHeader());
	}
}
