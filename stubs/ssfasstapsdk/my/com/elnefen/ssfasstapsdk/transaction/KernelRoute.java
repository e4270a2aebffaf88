// Stand-in for the tap-to-pay SDK my.com.elnefen.ssfasstapsdk (SSValbenoSDK), which no registry serves:
// only the members the app calls, doing the real work.
package my.com.elnefen.ssfasstapsdk.transaction;

import common.emv.kernel.KernelProvider;

import java.util.Arrays;
import java.util.List;

import jcb.JCBKernelProvider;
import meldedex.MELDEDEXKernelProvider;
import pure.PureKernelProvider;

/**
 * Kernel selection by AID (EMV Book B): the kernel that a PPSE directory entry's AID and kernel
 * identifier (9F2A, when the card gives one) lead to. Mastercard (kernel 2) runs in the Mastercard
 * terminal SDK through paypass.PaypassHandler, Discover (kernel 6) in the Discover kernel through
 * app.discover.DiscoverTransactionHandler; JCB, MELDEDEX and Pure through their kernel providers.
 */
public final class KernelRoute {

    public enum Kind { PAYPASS, DISCOVER, PROVIDER }

    /** The scheme id (DF25) the online request names the card scheme with: the kernel ID. */
    public final String schemeId;
    public final Kind kind;
    public final KernelProvider provider;
    /** The bit of the SDK's supported-scheme mask. */
    public final int schemeMask;

    private KernelRoute(Kind kind, String schemeId, KernelProvider provider, int schemeMask) {
        this.kind = kind;
        this.schemeId = schemeId;
        this.provider = provider;
        this.schemeMask = schemeMask;
    }

    private static final String[] MASTERCARD = {"A000000004"};
    private static final String[] DISCOVER = {"A000000152", "A000000324"};

    private static List<KernelProvider> providers;

    private static synchronized List<KernelProvider> providers() {
        if (providers == null) {
            providers = Arrays.asList(new JCBKernelProvider(), new MELDEDEXKernelProvider(), new PureKernelProvider());
        }
        return providers;
    }

    /** The schemes a route exists for, as the SDK's scheme mask. */
    public static int supportedSchemes() {
        return 4 | 8 | 128 | 1024;
    }

    /**
     * The kernel for an AID (hex) and, when the card names one, a kernel identifier (hex): a
     * provider whose AID the card's AID starts with and whose kernel ID matches, else the kernel
     * of the AID's registered application provider (RID); null when no kernel takes it.
     */
    public static KernelRoute select(String aid, String kernelId) {
        String cardAid = aid.toUpperCase();
        for (KernelProvider provider : providers()) {
            if (cardAid.startsWith(provider.aid().toUpperCase())
                    && (kernelId == null || kernelId.equalsIgnoreCase(provider.kernelID()))) {
                int mask = provider instanceof JCBKernelProvider ? 8 : provider instanceof MELDEDEXKernelProvider ? 1024 : 0;
                return new KernelRoute(Kind.PROVIDER, provider.kernelID(), provider, mask);
            }
        }
        for (String rid : MASTERCARD) {
            if (cardAid.startsWith(rid) && (kernelId == null || kernelId.equals("02"))) {
                return new KernelRoute(Kind.PAYPASS, "02", null, 4);
            }
        }
        for (String rid : DISCOVER) {
            if (cardAid.startsWith(rid) && (kernelId == null || kernelId.equals("06"))) {
                return new KernelRoute(Kind.DISCOVER, "06", null, 128);
            }
        }
        return null;
    }
}
