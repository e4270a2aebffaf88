/*
 * Copies the five attestation fields of an SDK attestation record into a plain public-field holder
 * that application code can read or change. The static converter maps a null record to null, and
 * toString prints the fields for logging.
 */
package valbeno.wrapper;

import my.com.elnefen.ssfasstapsdk.pog.AttestationInstanceInfo;

@SuppressWarnings("unused")
public final class AttestationInstance {

    public String deviceId;
    public String instanceId;
    /**
     * Boxed Long, so the session id can be null when the SDK record has none.
     */
    public Long sessionId;
    public String token;
    public String tokenSignature;

    /**
     * Stores each argument as given, with no checks; any of them may be null.
     */
    public AttestationInstance(String deviceId, String instanceId, Long sessionId, String token, String tokenSignature) {
        this.deviceId = deviceId;
        this.instanceId = instanceId;
        this.sessionId = sessionId;
        this.token = token;
        this.tokenSignature = tokenSignature;
    }

    public static AttestationInstance from(AttestationInstanceInfo attestationInstanceInfo) {
        // A missing record maps to null rather than to an empty holder, so callers such as
        // SdkInfo.from must accept a null result.
        if (attestationInstanceInfo == null) {
            return null;
        }

        // Each value is read once through the record's getter and passed straight to the
        // constructor, so the holder is a snapshot that later changes to the record do not affect.
        String attestationInstanceInfoDeviceId = attestationInstanceInfo.getDeviceId();
        String attestationInstanceInfoInstanceId = attestationInstanceInfo.getInstanceId();
        Long attestationInstanceInfoSessionId = attestationInstanceInfo.getSessionId();
        String attestationInstanceInfoToken = attestationInstanceInfo.getToken();
        String attestationInstanceInfoTokenSignature = attestationInstanceInfo.getTokenSignature();

        return new AttestationInstance(attestationInstanceInfoDeviceId, attestationInstanceInfoInstanceId, attestationInstanceInfoSessionId, attestationInstanceInfoToken, attestationInstanceInfoTokenSignature);
    }

    @Override
    public String toString() {
        // The label is ELNOZOInstanceInfo, not this class's name. Token and signature are printed
        // without quotes, unlike the ids.
        return "ELNOZOInstanceInfo{" +
                "deviceId='" + deviceId + '\'' +
                ", instanceId='" + instanceId + '\'' +
                ", sessionId=" + sessionId +
                ", token=" + token +
                ", tokenSignature=" + tokenSignature +
                '}';
    }
}
