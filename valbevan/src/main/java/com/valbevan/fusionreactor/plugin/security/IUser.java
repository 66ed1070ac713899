package com.valbevan.fusionreactor.plugin.security;

/**
 * 
 * Contract for FR user.
 *
 */
public interface IUser {

    /**
     * @return header display string
     */
    default String getDisplayInfo() {
        // Implementations that do not override this show the login name in the header.
        return getUserName();
    }

    /**
     * @return the user login name.
     */
    String getUserName();

    /**
     * @return path defining user home url
     */
    String getHomeUrl();

    /**
     * set the user home url.
     *
     * @param homeUrl users home url
     */
    void setHomeUrl(String homeUrl);

    /**
     * @return the users {@link Role}
     */
    Role getRole();

    /**
     * @return true if the user has be disabled
     */
    boolean isDisabled();

    /**
     * @return password hash in the format of <code>md5:###########</code>
     */
    String getPasswordHash();

    /**
     * @return full password hash value <code>###################</code>
     */
    String getFullPassword();

    /**
     * @return true if hash is for md5
     */
    boolean hasMD5Password();

}
