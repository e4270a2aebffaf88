package handler;

/**
 * The key an init request is encrypted with: the server's default key, or (V2) the key of the
 * token exchange when one was made, else the default key.
 */
public enum ServiceHandlerKeyType {
    ServiceHandlerKeyTypeDefault,
    ServiceHandlerKeyTypeTokenBasedInit
}
