/*
 * Describes one reader binary kept as a raw Android resource and loads it. readBinary opens the
 * resource named baseName, or baseName + "_arm" after setArm(true), and reads it whole. It then
 * passes the bytes to verifyChecksum, which runs them through CryptoUtil.encrypt with the
 * KeyProvider key and checks a leading 32-byte SHA-256 digest against the rest. findMidIndex finds
 * the position of the configured API key among textHolders. All logging and key lookups go through
 * BaseDeviceManager.getFactory(), so the reader manager must be configured before these methods
 * are called.
 */
package cardreader;

import android.content.Context;

import crypto.CryptoUtils;
import crypto.CipherUtil;
import app.security.KeyProvider;
import model.TextHolder;
import payment.ReaderHandlerType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public final class ReaderConfig {
    public Context context;
    public String baseName;
    public String armName;
    public String name;
    public ReaderHandlerType type;
    public String[] aliases;
    public List<TextHolder> textHolders;
    public boolean arm;
    public boolean enabled;

    /**
     * armName is derived from binaryName; for example "reader" gives "reader_arm". textHolders
     * starts null, so findMidIndex returns -1 until it is assigned.
     */
    public ReaderConfig(Context context, String binaryName, String name, String[] aliases, ReaderHandlerType type, boolean enabled) {
        this.context = context;
        this.baseName = binaryName;
        this.name = name;
        this.type = type;
        this.aliases = aliases;
        this.textHolders = null;
        this.armName = binaryName + "_arm";
        this.enabled = enabled;
    }

    /**
     * Chooses which resource openStream loads: armName when true, baseName when false.
     */
    public void setArm(boolean needArm) {
        this.arm = needArm;
    }

    /**
     * Returns null when name is blank, when the resource cannot be opened, or when the checksum
     * does not match. name is the value getVersion returns, yet the resource itself is chosen by
     * baseName or armName.
     */
    public byte[] readBinary() {
        if (name == null || name.trim().length() == 0) return null;
        InputStream is = openStream();
        if (is == null) return null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        byte[] result;

        try {
            int bytes = 0;
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            while ((bytes = is.read(buffer)) > 0) {
                baos.write(buffer, 0, bytes);
            }
            baos.flush();
            result = baos.toByteArray();
        } catch (IOException ioe) {
            // A read failure surfaces as an unchecked IllegalArgumentException rather than as a
            // null result.
            throw new IllegalArgumentException("Invalid binary stream");
        } finally {
            // Close failures are swallowed so they cannot replace the result or the exception
            // raised above.
            try {
                is.close();
                baos.close();
            } catch (IOException ioe) {
            }
        }

        return verifyChecksum(result);
    }

    public String getVersion() {
        return name;
    }

    public final InputStream openStream() {
        String binName = baseName;
        if(arm) {
            binName = armName;
        }
        // Even this debug check needs getFactory() to be non-null.
        if (BaseDeviceManager.getFactory().getRegion().isDebugEnabled()) {
            BaseDeviceManager.getFactory().getRegion().info("readerInfo", "Open reader binary name :: " + binName);
        }
        if (binName == null) return null;
        try {
            // getIdentifier returns 0 for an unknown name, and openRawResource then throws
            // Resources.NotFoundException. The catch turns that into null.
            return context.getResources().openRawResource((context.getResources().getIdentifier(binName, "raw", context.getPackageName())));
        }catch (Exception e){
            if (BaseDeviceManager.getFactory().getRegion().isDebugEnabled()) {
                BaseDeviceManager.getFactory().getRegion().info("readerInfo", "Open reader binary name FAILED!");
            }
            return null;
        }
    }

    public ReaderHandlerType getType() {
        return type;
    }

    /**
     * When auto-retry is on, this first logs the API key and every entry. It then returns the
     * zero-based index of the first TextHolder whose text equals the API key, or -1 when there is
     * no match or either value is null.
     */
    public int findMidIndex() {
        if (BaseDeviceManager.getFactory().isAutoRetry()) {
            if (BaseDeviceManager.getFactory().getRegion().isDebugEnabled()) {
                BaseDeviceManager.getFactory().getRegion().info("RI", "selectedMID = " + BaseDeviceManager.getFactory().getApiKey());
            }
            if (textHolders != null) {
                for (TextHolder mid : textHolders) {
                    if (BaseDeviceManager.getFactory().getRegion().isDebugEnabled()) {
                        BaseDeviceManager.getFactory().getRegion().info("RI", "midlist = " + mid.getText());
                    }
                }
            }
        }
        if (textHolders == null || BaseDeviceManager.getFactory().getApiKey() == null) return -1;
        // Starts at -1 and increments before comparing, so the index is zero-based. Example:
        // entries A, B, C with key B: A gives 0 with no match, B gives 1 and matches, so the
        // method returns 1.
        int result = -1;
        boolean found = false;
        for (TextHolder mid : textHolders) {
            result += 1;
            if (BaseDeviceManager.getFactory().getApiKey().equals(mid.getText())) {
                found = true;
                break;
            }
        }
        // Without this reset, a full loop with no match would leave result at size - 1.
        if (!found) result = -1;
        return result;
    }

    /**
     * Reports the enabled flag given to the constructor.
     */
    public boolean isForceUpdate() {
        return enabled;
    }

    // The first 32 bytes of the decoded content hold the checksum of the rest
    public final byte[] verifyChecksum(byte[] content) {
        // CryptoUtil.encrypt is applied with the KeyProvider key, and its output is the buffer
        // that is split into digest and data.
        byte[] aesKey = CryptoUtils.CryptoUtil.encrypt(KeyProvider.Keys.getKey(), content);
        // At least 33 bytes are needed so at least one data byte follows the 32-byte digest. For
        // example, 100 bytes split into a 32-byte digest and 68 data bytes.
        if (aesKey != null && aesKey.length >= 33) {
            byte[] sha = new byte[32];
            int dataLength = aesKey.length - 32;
            byte[] data = new byte[dataLength];
            System.arraycopy(aesKey, 0, sha, 0, 32);
            System.arraycopy(aesKey, 32, data, 0, dataLength);
            byte[] verify = CipherUtil.sha256(data);
            // ByteBuffer.compareTo compares the remaining bytes in order; 0 means the stored
            // digest and the recomputed SHA-256 are identical.
            if (ByteBuffer.wrap(sha).compareTo(ByteBuffer.wrap(verify)) != 0) {
                if (BaseDeviceManager.getFactory().getRegion().isDebugEnabled()) {
                    BaseDeviceManager.getFactory().getRegion().info("readerInfo", String.format("ShaSum not tally. <%s> != <%s>",
                            verify, sha));
                }
                return null;
            }
            return data;
        } else {
            if (BaseDeviceManager.getFactory().getRegion().isDebugEnabled()) {
                BaseDeviceManager.getFactory().getRegion().info("readerInfo", "Data to short or equal to null");
            }
            return null;
        }
    }
}
