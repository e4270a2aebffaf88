/*
 * Checks that KernelRoute.select picks a kernel provider from an AID and an optional kernel
 * identifier, and gives null when nothing matches. It also checks that
 * JCBKernelCallback.rsaCipher, given an unsigned modulus and a stubbed host exchange, reverses a
 * raw RSA private-key operation.
 */
package jcb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import my.com.elnefen.ssfasstapsdk.transaction.KernelRoute;
import org.junit.Test;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;

import meldedex.MELDEDEXKernel;
import pure.PureKernel;

/** The tap's kernel selection by AID over the kernel providers, and the kernels' host callbacks. */
public class KernelSelectionTest {

    @Test
    public void aidAndKernelIdSelectTheKernel() {
        KernelRoute jcb = KernelRoute.select("A0000000651010", "05");
        // provide() builds the kernel object, and the test checks only its class.
        assertTrue(jcb.provider.provide() instanceof JCBKernel);
        // a longer ADF name still selects the provider's AID (partial selection)
        assertTrue(KernelRoute.select("A0000003841010", null).provider.provide() instanceof MELDEDEXKernel);
        KernelRoute pure = KernelRoute.select("A0000006150001", null);
        assertTrue(pure.provider.provide() instanceof PureKernel);
        assertEquals("0A", pure.schemeId);
        // a kernel identifier that is not the provider's selects nothing
        assertNull(KernelRoute.select("A0000006150001", "05"));
        // Routes also carry a kind, which the test checks for two AIDs without building their
        // kernels.
        assertEquals(KernelRoute.Kind.PAYPASS, KernelRoute.select("A0000000041010", "02").kind);
        assertEquals(KernelRoute.Kind.DISCOVER, KernelRoute.select("A0000001523010", null).kind);
        // An AID that matches no route gives null, not a default route.
        assertNull(KernelRoute.select("A0000000031010", null));
    }

    @Test
    public void rsaCipherTakesAModulusWithItsTopBitSet() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        RSAPublicKey publicKey = (RSAPublicKey) keys.getPublic();
        // A 1024-bit modulus has its top bit set, so BigInteger.toByteArray prepends a zero sign
        // byte and returns 129 bytes. Copying from index 1 leaves the 128-byte unsigned form,
        // which is the form rsaCipher must accept.
        byte[] signed = publicKey.getModulus().toByteArray();
        byte[] modulus = Arrays.copyOfRange(signed, 1, signed.length);
        assertTrue((modulus[0] & 0x80) != 0);

        // The block starts with 0x6A, below 0x80, so as a number it is smaller than a modulus
        // whose top bit is set, as raw RSA requires. Its last byte is set as well, so a dropped
        // trailing byte would fail the comparison.
        byte[] message = new byte[128];
        message[0] = 0x6A;
        message[127] = (byte) 0xBC;
        // Applying the private key with no padding produces the block that rsaCipher must turn
        // back with the public exponent.
        Cipher privateCipher = Cipher.getInstance("RSA/ECB/NoPadding");
        privateCipher.init(Cipher.ENCRYPT_MODE, keys.getPrivate());
        // Only rsaCipher is exercised, so the callback's exchange and updateUI get trivial bodies.
        byte[] recovered = new JCBKernelCallback() {
            @Override
            public byte[] exchange(byte[] data) {
                return data;
            }

            @Override
            public int updateUI(int userRequest) {
                return 0;
            }
        }.rsaCipher(Cipher.DECRYPT_MODE, modulus, publicKey.getPublicExponent().toByteArray(), privateCipher.doFinal(message));

        // Both values are compared as unsigned numbers, so the result matches whether or not it
        // keeps leading zero bytes.
        assertEquals(new BigInteger(1, message), new BigInteger(1, recovered));
    }
}
