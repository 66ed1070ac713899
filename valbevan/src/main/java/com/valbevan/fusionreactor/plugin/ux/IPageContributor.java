package com.valbevan.fusionreactor.plugin.ux;

import com.valbevan.fusionreactor.plugin.security.IUser;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.Map;

/**
 * @implNote This can be implemented in the classes that extend the user interface. Implementations of this interface
 *           must be available on the classpath. This provides an entry point when loading plugins into the JVM so
 *           that any prerequisites can be loaded.
 *
 *           <p>
 *           Implementations of this class are called by FusionReactor when actions are taken against the plugin's
 *           URL. This provides access to the command requested, as well as the target URL, allowing execution of the
 *           request and return of a response.
 *
 */
public interface IPageContributor {

    /**
     * When implemented this provides the ability to execute requests for the given URL. This can process the 'commands'
     * and return the results, using the {@link IResponse} interface.
     *
     * @param headers       the request headers
     * @param params        the request parameters
     * @param user          the requesting user
     * @param clientAddress the client address
     * @param command       the command requested
     * @param targetURL     the target URL
     * @return the response
     * @throws Exception if the command fails
     */
    IResponse doCommand(Map headers, Map params, IUser user, InetAddress clientAddress, String command,
            String targetURL) throws Exception;

    /**
     * Is the request from the cloud tunnel
     *
     * @return Returns true if the request is from cloud tunnel. The cloud tunnel will provide the headers present in
     *         {@link IPageContributor#CLOUD_UI_HEADER} when detected
     */
    boolean isCloudTunnelRequest();

    /**
     * Use this interface to create a response to a user request
     */
    public interface IResponse {

        /**
         * Returns headers to be added to the HTTP response
         *
         * @return the headers
         */
        public Map<String, String> getHeaders();

        /**
         * Returns the mime type of the data provided in this response (e.g. text/html)
         *
         * @return request mime
         */
        public String getMime();

        /**
         * Return the status code of the HTTP response (e.g. 200 OK)
         *
         * @return HTTP status code
         */
        public String getStatus();

        /**
         * Returns an InputStream to provided the data for the HTTP response
         *
         * @return request data
         */
        public InputStream getInputStream();
    }

    /**
     * Header that will be added to requests from the cloud tunnel
     */
    public static final String CLOUD_UI_HEADER = "x-fusionreactor-cloud-tunnel";
}
