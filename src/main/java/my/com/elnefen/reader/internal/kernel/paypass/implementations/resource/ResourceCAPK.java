/*
 * Holds one CA public key entry as text, with Gson binding each CA_-prefixed JSON key to a String
 * field. Instances sit in the capkList of a ResourceCAPublicKey. No value is parsed, converted or
 * checked here.
 */
package my.com.elnefen.reader.internal.kernel.paypass.implementations.resource;

import com.google.gson.annotations.SerializedName;

public class ResourceCAPK {

    @SerializedName("CA_Hash_Algorithm_Indicator")
    private String hashAlgorithmIndicator;

    /**
     * The index is kept as a String, so lookups must match its text exactly, including case and
     * any leading zeros.
     */
    @SerializedName("CA_Public_Key_Index")
    private String index;

    @SerializedName("CA_Public_Key_Algorithm_Indicator")
    private String publicKeyAlgorithmIndicator;

    /**
     * The field and accessors say AlgorithmModulus, but Gson reads it from CA_Public_Key_Modulus.
     * Renaming the field is harmless as long as the annotation stays.
     */
    @SerializedName("CA_Public_Key_Modulus")
    private String publicKeyAlgorithmModulus;

    /**
     * The checksum is only stored; nothing in this class computes it or compares it with the
     * modulus and exponent.
     */
    @SerializedName("CA_Public_Key_Checksum")
    private String publicKeyChecksum;

    @SerializedName("CA_Public_Key_Exponent")
    private String publicKeyExponent;

    public String getHashAlgorithmIndicator() {
        return hashAlgorithmIndicator;
    }

    public String getIndex() {
        return index;
    }

    public String getPublicKeyAlgorithmIndicator() {
        return publicKeyAlgorithmIndicator;
    }

    public String getPublicKeyAlgorithmModulus() {
        return publicKeyAlgorithmModulus;
    }

    public String getPublicKeyChecksum() {
        return publicKeyChecksum;
    }

    public String getPublicKeyExponent() {
        return publicKeyExponent;
    }

    public void setHashAlgorithmIndicator(String hashAlgorithmIndicator) {
        this.hashAlgorithmIndicator = hashAlgorithmIndicator;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public void setPublicKeyAlgorithmIndicator(String publicKeyAlgorithmIndicator) {
        this.publicKeyAlgorithmIndicator = publicKeyAlgorithmIndicator;
    }

    public void setPublicKeyAlgorithmModulus(String publicKeyAlgorithmModulus) {
        this.publicKeyAlgorithmModulus = publicKeyAlgorithmModulus;
    }

    public void setPublicKeyChecksum(String publicKeyChecksum) {
        this.publicKeyChecksum = publicKeyChecksum;
    }

    public void setPublicKeyExponent(String publicKeyExponent) {
        this.publicKeyExponent = publicKeyExponent;
    }
}
