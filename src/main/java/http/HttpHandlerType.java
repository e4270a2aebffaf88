/*
 * Selects which concrete handler class HttpHandler.create builds.
 */
package http;

public enum HttpHandlerType {
    HttpHandlerTypeDefault,
    HttpHandlerTypeOKHttp;

    public static HttpHandlerType[] allTypes() {
        return new HttpHandlerType[]{HttpHandlerTypeDefault, HttpHandlerTypeOKHttp};
    }
}
