/*
 * Sends HTTP GET or POST requests through one static OkHttpClient shared by every instance and
 * returns the response body as a string. Each constructor rebuilds that client from a shared
 * static builder with the configured timeouts, and sendRequest may rebuild it again to add
 * certificate pins decrypted with this instance's key. Cookies live in a static jar keyed by host
 * and port, and a global refresh flag makes the next cookie load drop the stored cookies for that
 * host. Failures are turned into error objects with numeric codes and rethrown unchecked.
 */
package app.network;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import app.codec.TextUtil;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.CertificatePinner;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import http.HttpHandler;
import crypto.CryptoUtils.CryptoUtil;
import crypto.CryptoUtils.EncodingMode;
import client.ClientConfig;

public final class HttpRequestService extends HttpHandler
{
    /**
     * Media type of every POST body sent by sendRequest.
     */
    public static final MediaType plainTextType = MediaType.parse("text/plain; charset=utf-8");
    /**
     * Shared by all instances and reassigned by constructors and sendRequest, so the timeouts of
     * the last constructed config apply to every request.
     */
    public static OkHttpClient client = new OkHttpClient();

    /**
     * Settings on this builder accumulate: the cookie jar from the static block, the latest
     * timeouts and any certificate pinner stay in place for each later build.
     */
    public static OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
    // Cookies are kept per host and port; new ztoken and JSESSIONID cookies replace the stored ones
    public static CookieJar cookieJar =
            new CookieJar() {
                // Key is the host joined directly to the port number, e.g. host a.b with port 443
                // gives "a.b443".
                private final HashMap<String, List<Cookie>>
                        cookies =
                        new HashMap<>();

                @Override
                public List<Cookie> loadForRequest(HttpUrl url) {
                    // The flag is global, so only the host of the next request has its cookies
                    // cleared, and the flag is reset so later loads keep cookies again.
                    if(isRefreshPending()) {
                        setRefreshPending(false);
                        cookies.remove(url.host()+url.port());
                    }
                    List<Cookie> cookies = this.cookies.get(url.host()+url.port());
                    // A new empty list is returned when nothing is stored for the key.
                    return cookies != null ? cookies : new ArrayList<Cookie>();
                }

                @Override
                public void saveFromResponse(HttpUrl url, List<Cookie> newCookies) {
                    if(newCookies!=null) {
                        List<Cookie> cookiestored = this.cookies.get(url.host() + url.port());
                        // With nothing stored, or an empty stored list, the new list is stored as
                        // given, even when it is empty.
                        if(cookiestored==null || (!(cookiestored.size()>0))){
                            cookies.put(url.host() + url.port(), newCookies);
                        }else if(newCookies.size()>0){
                            // Works on a copy so the stored list is not changed until the merged
                            // list is put back.
                            List<Cookie> matchedCookies = new ArrayList<>(cookiestored);
                            for (int i = 0; i < matchedCookies.size(); i++) {
                                for (Cookie stored : newCookies) {
                                    if (stored.name().toLowerCase().contains(new String("ztoken").toLowerCase()) && matchedCookies.get(i).name().toLowerCase().contains(new String("ztoken").toLowerCase())) {
                                        matchedCookies.set(i, stored);
                                        break;
                                    } else if (stored.name().contains(new String("JSESSIONID")) && matchedCookies.get(i).name().contains(new String("JSESSIONID"))) {
                                        matchedCookies.set(i, stored);
                                        break;
                                    }
                                }
                            }
                            this.cookies.put(url.host() + url.port(), matchedCookies);
                        }
                    }
                }
            };
    /**
     * Filled lazily by getKey and then reused for every pin decryption of this instance.
     */
    public String secretKey;

    static {
        // Runs once at class load, so every client built from the builder afterwards shares the
        // same cookie jar.
        clientBuilder.cookieJar(cookieJar);
    }

    public HttpRequestService(ClientConfig config)
    {
        // Both branches set connect, write and read timeouts in milliseconds from the config and
        // turn off retry on connection failure; the secure branch also installs its own socket
        // factory and hostname verifier.
        if(config.isSecure()) {
            try {
                // Create a trust manager that does not validate certificate chains
                final X509TrustManager trustManager = new X509TrustManager() {

                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                };

                // Install the all-trusting trust manager
                final SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
                // Create an ssl socket factory with our all-trusting manager
                final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

                client = clientBuilder.sslSocketFactory(sslSocketFactory, trustManager)
                        .connectTimeout(config.getTimeout(), TimeUnit.MILLISECONDS)
                        .writeTimeout(config.getTimeout(), TimeUnit.MILLISECONDS)
                        .readTimeout(config.getTimeout(), TimeUnit.MILLISECONDS)
                        .retryOnConnectionFailure(false)
                        .hostnameVerifier(new HostnameVerifier() {
                            @Override
                            public boolean verify(String s, SSLSession sslSession) {
                                return true;
                            }
                        })
                        .build();

            } catch (Exception e) {
                // Checked exceptions from SSL setup are wrapped so the constructor declares none.
                throw new RuntimeException(e);
            }
        }else {
            client = clientBuilder.connectTimeout(config.getTimeout(), TimeUnit.MILLISECONDS)
                    .writeTimeout(config.getTimeout(), TimeUnit.MILLISECONDS)
                    .readTimeout(config.getTimeout(), TimeUnit.MILLISECONDS)
                    .retryOnConnectionFailure(false)
                    .build();
        }
    }

    public static boolean isRefreshPending() {
        return usingOkHttp;
    }

    /**
     * Returns the value just stored.
     */
    public static boolean setRefreshPending(boolean refreshPending) {
        usingOkHttp=refreshPending;
        return usingOkHttp;
    }

    @Override
    public void release() {
        // Cancels queued and running calls on the shared client, which includes calls started by
        // other instances.
        client.dispatcher().cancelAll();
    }

    @Override
    public String sendRequest(String url, String serviceUrl,  boolean post){
        Exception be = null;
        if (HttpRequestSettings.getLogger().isVerboseEnabled()) {
            HttpRequestSettings.getLogger().info("Service URL :: %s", new Object[] { url });
        }



        Request.Builder builder = null;

        boolean isCookieAdded = false;
        // With an active session the Cookie header is taken from getBody(), and the pinning step
        // below is skipped.
        if(HttpRequestSettings.isSessionActive()){
            builder = new Request.Builder()
                    .url(url)
                    .addHeader(new String("Cookie"), getBody());
            isCookieAdded = true;
        }

        if(!isCookieAdded){
            builder = new Request.Builder()
                    .url(url);
        }
        // Headers with a null or empty name are skipped; addHeader appends, so it does not replace
        // a header already added.
        if((headers!=null)&&(headers.size()>0)){
            Iterator<String> headersIterator = headers.keySet().iterator();
            while (headersIterator.hasNext()){
                String key = headersIterator.next();
                if(!TextUtil.isNullOrEmpty(key)){
                    builder.addHeader(key,headers.get(key));
                }
            }
        }
        // For POST the serviceUrl string is sent as a text/plain body; for GET it is not used.
        if(post) {
            builder.post(RequestBody.create(plainTextType, serviceUrl));
        }else {
            builder.get();
        }


        try {

            Request request = builder.build();
            if (HttpRequestSettings.getTimingLogger().isDebugEnabled())
                HttpRequestSettings.getTimingLogger().error(new String("Time Taken to make request"));

            // Only a URL whose first five characters equal https in any case can be pinned; a URL
            // shorter than five characters makes substring throw, and no catch block below handles
            // that.
            String protocol = url.substring(0,5);

            String pinnedCerts= HttpRequestSettings.getPinnedCertificates();

            if((pinnedCerts!=null)&&(pinnedCerts.length()>0)&&(!HttpRequestSettings.isSessionActive())&&(protocol.equalsIgnoreCase(new String("https")))) {

                String hostname = java.net.URI.create(url).getHost();
                // Each comma-separated entry is decrypted with this instance's key, and all
                // resulting pins are attached to the host of this URL.
                String[] decodedCertificates = pinnedCerts.split(new String(","));
                List<String> pinnedPins = new ArrayList<String>();
                for (String encodedPin : decodedCertificates) {
                    String pin = CryptoUtil.decrypt(getKey(), encodedPin, EncodingMode.EncodingModeBase64KeyBase64Data);
                    pinnedPins.add(pin);
                }
                if (pinnedPins.size() > 0) {
                    CertificatePinner.Builder pinnerBuilder = new CertificatePinner.Builder();
                    String[] pins = new String[pinnedPins.size()];
                    pinnedPins.toArray(pins);
                    pinnerBuilder = pinnerBuilder.add(hostname, pins);
                    if (pinnerBuilder != null) {
                        // The pinner stays on the shared builder, so it applies to every client
                        // built later, including those built by constructors.
                        clientBuilder.certificatePinner(pinnerBuilder.build());
                        client = clientBuilder.build();
                    } else {
                        be = buildError(IOException.class.getName(), null, "-1006");
                    }
                }else{
                    be = buildError(IOException.class.getName() , null,  "-1006");
                }
            }

            if (be == null) {
                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                // The HTTP status code is stored in retryCount and the body is returned for any
                // status, so a 500 response still returns its text.
                this.retryCount = response.code();
                if (HttpRequestSettings.getTimingLogger().isDebugEnabled())
                    HttpRequestSettings.getTimingLogger().error(new String("Server HTTP IO"));
                return response.body().string();
            }
        }catch (SocketTimeoutException ste) {
            if (HttpRequestSettings.getLogger().isVerboseEnabled()) {
                HttpRequestSettings.getLogger().info("Http timeout");
            }
            // Timeouts get code -1001.
            be = buildError(ste.getClass().getName() , null,  "-1001"); // timed out
        } catch (IOException ioe) {
            // Checked in order against the exception text: ECONNREFUSED gives -1004, EOFException
            // gives -1005, pinning gives -1006, and anything else gives -1004 with the original
            // message.
            if (ioe.toString().toLowerCase().contains(new String("ECONNREFUSED").toLowerCase())) {
                be = buildError(IOException.class.getName() , null,  "-1004");
            }else if (ioe.toString().toLowerCase().contains(new String("EOFException").toLowerCase())) {
                be = buildError(EOFException.class.getName() , new String("Connection Error"),  "-1005");
            }else if (ioe.toString().toLowerCase().contains(new String("pinning").toLowerCase())) {
                be = buildError(EOFException.class.getName(), null, "-1006");
            }else {
                be = buildError(ioe.getClass().getName(), ioe.getLocalizedMessage(), "-1004");
            }
            // After an SSL failure the shared client is rebuilt from the shared builder, so it
            // keeps the timeouts, cookie jar and any pinner.
            if(ioe instanceof SSLException){
                client = null;
                client = new OkHttpClient();
                client = clientBuilder.build();
            }
        }catch (IllegalArgumentException ae) {
            // An IllegalArgumentException whose text mentions pins becomes error code -1006; any
            // other is rethrown unchanged.
            if (ae.toString().toLowerCase().contains(new String("pins").toLowerCase())) {
                be = buildError(EOFException.class.getName(), null, "-1006");
            } else {
                be = ae;
            }
        }



        if (be != null) {
            // The throw keyword is only there for the compiler, since sneakyThrow never returns.
            throw sneakyThrow(be);
        }

        return null;
    }

    /**
     * Generates a key on first call, or when the field is empty, and returns the same key
     * afterwards.
     */
    public final String getKey() {
        if(TextUtil.isNullOrEmpty(secretKey)) {
            secretKey = CryptoUtil.generateKey();
        }
        return secretKey;
    }

    // Rethrows the error as is, also when it is a checked exception
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
