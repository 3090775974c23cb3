/*
 * Holds connection settings for a server: the address, the main port, an optional login and
 * password, and an alternative port that is set separately after construction.
 */
package sample.core;

public class ServerInfo {
    private String serverAddress;
    private int serverPort;
    /**
     * Neither constructor sets this, so it stays 0 until setAltServerPort is called.
     */
    private int altServerPort;

    private String login;
    private String password;

    public ServerInfo(final String serverAddress, final int serverPort) {
        // The short constructor stores empty strings for login and password rather than null.
        this(serverAddress, serverPort, "", "");
    }

    public ServerInfo(final String serverAddress, final int serverPort, final String login, final String password) {
        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
        this.login = login;
        this.password = password;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public int getServerPort() {
        return serverPort;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public int getAltServerPort() {
        return altServerPort;
    }

    public void setAltServerPort(int altServerPort) {
        this.altServerPort = altServerPort;
    }
}
