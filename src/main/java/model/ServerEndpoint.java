/*
 * Holds connection details for one server: host, path, credentials, realm, protocol and display
 * data. Strings start null and secure starts false; the constructor sets scopes to null, which is
 * also its default.
 */
package model;

import java.util.List;

public class ServerEndpoint {
    public String host;
    public String path;
    public String username;
    public String password;
    public String realm;
    public String protocol;
    /**
     * Has a getter but no setter here, so it is set through the public field; redirectUri and
     * scopes have no setters either.
     */
    public boolean secure;
    public String displayName;
    public String redirectUri;
    public List<String> scopes;

    public ServerEndpoint() {
        scopes = null;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public String getHost() {
        return host;
    }

    public String getPath() {
        return path;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Returns the password as stored plain text; nothing here masks or clears it.
     */
    public String getPassword() {
        return password;
    }

    public String getRealm() {
        return realm;
    }

    public String getProtocol() {
        return protocol;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setDisplayName(String value) {
        displayName = value;
    }

    public void setHost(String value) {
        host = value;
    }

    public void setPath(String value) {
        path = value;
    }

    public void setUsername(String value) {
        username = value;
    }

    public void setPassword(String value) {
        password = value;
    }

    public void setRealm(String value) {
        realm = value;
    }

    public void setProtocol(String value) {
        protocol = value;
    }
}
