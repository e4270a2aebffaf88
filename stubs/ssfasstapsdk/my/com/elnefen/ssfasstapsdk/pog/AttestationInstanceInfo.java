// Stand-in for the tap-to-pay SDK my.com.elnefen.ssfasstapsdk (SSValbenoSDK), which no registry serves:
// only the members the app calls, doing the real work.
package my.com.elnefen.ssfasstapsdk.pog;

/** The attestation instance this device runs under. */
public class AttestationInstanceInfo {

    private final String deviceId;
    private final String instanceId;
    private final Long sessionId;
    private final String token;
    private final String tokenSignature;

    public AttestationInstanceInfo(String deviceId, String instanceId, Long sessionId, String token, String tokenSignature) {
        this.deviceId = deviceId;
        this.instanceId = instanceId;
        this.sessionId = sessionId;
        this.token = token;
        this.tokenSignature = tokenSignature;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public Long getSessionId() {
        return sessionId;
    }

    public String getToken() {
        return token;
    }

    public String getTokenSignature() {
        return tokenSignature;
    }
}
