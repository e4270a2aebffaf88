package app.network;

import client.ClientConfig;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;

/**
 * The cookies of the HTTP handlers' session. prepare() lets HttpURLConnection keep them (the
 * default handler); getBody() gives them as one Cookie header value.
 */
public final class HttpEngine {
    public final ClientConfig config;
    public final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
    public boolean open = false;

    public HttpEngine(ClientConfig config) {
        this.config = config;
    }

    public void prepare() {
        CookieHandler.setDefault(cookies);
    }

    public void open() {
        open = true;
    }

    public String getBody() {
        StringBuilder header = new StringBuilder();
        for (HttpCookie cookie : cookies.getCookieStore().getCookies()) {
            if (header.length() > 0) header.append("; ");
            header.append(cookie.getName()).append('=').append(cookie.getValue());
        }
        return header.toString();
    }
}
