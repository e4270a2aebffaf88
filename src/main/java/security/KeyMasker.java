/*
 * Builds a masked byte array from two strings and a hex key. It joins the strings with "|", pads
 * the bytes to 30 with 0xFF, XORs them with the key bytes, and passes the result to
 * CipherUtil.encode. Any exception on the way is rethrown as a new AttestationFlowException.
 */
package security;

import app.attestation.AttestationFlowException;

import crypto.CipherUtil;

import app.util.hex.HexUtils;

import java.io.ByteArrayOutputStream;

/**
 * Simple XOR based key masker
 */
public final class KeyMasker {
    public static byte[] mask(String hostname, String host, String dummy) throws AttestationFlowException {
        synchronized (KeyMasker.class) {
            String localUrl = hostname + "|" + host;
            byte[] data;
            ByteArrayOutputStream stream = new ByteArrayOutputStream(30);
            try {
                stream.write(localUrl.getBytes());

                // pad to at least 30 bytes with 0xFF
                while (stream.size() < 30) {
                    // Example: hostname "" and host "ab" give "|ab", which is 3 bytes, followed by
                    // 27 bytes of 0xFF. Input already longer than 30 bytes is kept whole.
                    stream.write(255);
                }

                byte[] input = stream.toByteArray();

                byte[] key = HexUtils.hexToBytes(dummy);
                data = new byte[input.length];

                for (int i = 0; i < input.length; i++) {
                    // Positions at or past the key's length are not assigned, so they stay 0 in
                    // data.
                    if (i < key.length) {
                        data[i] = (byte) (input[i] ^ key[i]);
                    }
                }
                data = CipherUtil.encode(data);
            } catch (Exception e) {
                throw new AttestationFlowException();
            }
            return data;
        }
    }
}
