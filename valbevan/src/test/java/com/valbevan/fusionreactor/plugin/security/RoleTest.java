package com.valbevan.fusionreactor.plugin.security;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RoleTest {

	@Test
	void rolesAreFoundByConstantNameAndRankedForAccess() throws Exception {
		// Lookup ignores case but uses the constant name. The display name "Manager" and null are
		// refused.
		Role admin = Role.getByName("administrator");
		Role manager = Role.getByName("INSTANCEADMINISTRATOR");
		// A higher role is enough for a lower one, and every role is enough for itself.
		assertTrue(admin.isSufficientToAccess(Role.Observer));
		assertTrue(manager.isSufficientToAccess(manager));
		assertFalse(manager.isSufficientToAccess(Role.Administrator));
		assertFalse(Role.Observer.isSufficientToAccess(manager));
		assertEquals("Manager", manager.toString());
		assertEquals("instanceadministrator", manager.getName());
	}

	@Test
	void unknownNameIsRefused() {
		assertThrows(RoleInvalidException.class, () -> Role.getByName("Manager"));
		assertThrows(RoleInvalidException.class, () -> Role.getByName(null));
	}
}
