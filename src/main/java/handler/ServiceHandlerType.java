package handler;

/**
 * How a service handler keeps its session: by the session key that each answer renews, or (V2) by
 * the nonce that each answer renews.
 */
public enum ServiceHandlerType {
    ServiceHandlerTypeOnlineSessionBased,
    ServiceHandlerTypeOnlineSessionBasedV2
}
