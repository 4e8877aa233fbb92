/*
 * Immutable value for a signed-in account: the server address, username and password, set in the
 * constructor and only read afterwards.
 */
package fr.dalroza.tv.domain.model;

public class Account {
    private final String server;
    private final String username;
    private final String password;

    public Account(String server, String username, String password) {
        this.server = server;
        this.username = username;
        this.password = password;
    }

    public String getServer() {
        return server;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
