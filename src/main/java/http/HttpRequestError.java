package http;

/**
 * The failure of a service call's HTTP request, as a service DAO carries it beside its business
 * error. Nothing in the app reads its contents yet.
 */
public class HttpRequestError {
}
