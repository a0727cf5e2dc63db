package org.belrotra.signaling.client;

/**
 * The app's name and version, sent with a peer update.
 */
public class ClientMetadata {
    private String name;
    private String version;

    /**
     * Neither value is checked; both are kept as given.
     */
    public ClientMetadata(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
