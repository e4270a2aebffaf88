/*
 * Supplies connection settings: the host, an HTTP strictness flag, certificate pinning, timeouts,
 * keep-alive duration, and a separate key-loading host with its own pinning.
 */
package network;

public interface NetworkConfig {
    String getHost();
    Boolean getStrictHttp();
    String getCertificatePinning();
    long getConnectTimeout();
    long getReadTimeout();
    long getKeepAliveDuration();
    String getKeyLoadingHost();
    String getKeyLoadingHostCertPinning();
}
