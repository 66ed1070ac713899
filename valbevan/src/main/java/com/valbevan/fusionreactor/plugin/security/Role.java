package com.valbevan.fusionreactor.plugin.security;

/**
 * Plugin role
 *
 */
public enum Role {

    /**
     * Observer role
     */
    Observer("Observer"),
    /**
     * Instance Administrator role
     */
    InstanceAdministrator("Manager"),
    /**
     * Administrator role
     */
    Administrator("Administrator");

    private final String friendlyName;

    Role(String friendlyName) {
        this.friendlyName = friendlyName;

    }

    /**
     * Get the role by its name
     *
     * @param name the name of the role
     * @return the {@link Role}
     * @throws RoleInvalidException if the role does not exist
     */
    public static Role getByName(String name) throws RoleInvalidException {

        // Matches the enum constant name ignoring case, not the friendly name, so "manager" fails
        // while "instanceadministrator" succeeds; a null name matches nothing and throws.
        for (Role role : Role.values()) {
            if (role.name().equalsIgnoreCase(name)) {
                return role;
            }
        }
        throw new RoleInvalidException("Role " + name + " is invalid.");
    }

    /**
     * @return the role name
     */
    public String getName() {
        // Lower-cased constant name, which differs from the friendly name for
        // InstanceAdministrator ("instanceadministrator" vs "Manager").
        return super.name().toLowerCase();
    }

    /**
     * @return the 'nice' name of the role
     */
    public String getFriendlyName() {
        return this.friendlyName;
    }

    /**
     * Is this role authorized to access the requested role
     *
     * @param targetRole the role to check
     * @return true if sufficient
     */
    public boolean isSufficientToAccess(Role targetRole) {
        // Relies on declaration order Observer < InstanceAdministrator < Administrator; reordering
        // the constants changes every access decision. A null target throws.
        return this.ordinal() >= targetRole.ordinal();
    }

    @Override
    public String toString() {
        // Returns the friendly name rather than name(), so toString output cannot be fed back to
        // valueOf.
        return this.friendlyName;
    }

}
