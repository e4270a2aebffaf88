/*
 * Serves the payment kernel's configuration resources from app assets, with some JSON files
 * rebuilt in memory from terminal TLV data. The constructor runs processJson once. It rewrites the
 * support combinations of the PPS_MChip1 profile in ProfileReader.json from TLV values, then puts
 * SHA-1 hashes of the rewritten JSON, and optionally of the CA key file, into manifest.json.
 * getResource serves the rebuilt files ahead of the raw assets, and returns null for every name
 * when nothing was rebuilt.
 */
package app.emv;

import android.content.Context;
import android.content.res.Resources;

import app.nfc.NfcSession;

import com.google.gson.Gson;
import com.mastercard.terminalsdk.listeners.ResourceProvider;
import com.mastercard.terminalsdk.utility.ByteArrayWrapper;
import com.mastercard.terminalsdk.utility.ByteUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import my.com.elnefen.reader.internal.kernel.paypass.implementations.resource.Resource;
import my.com.elnefen.reader.internal.kernel.paypass.implementations.resource.ResourceProfileReader;
import my.com.elnefen.reader.internal.kernel.paypass.implementations.resource.ResourceSupportCombination;
import my.com.elnefen.reader.internal.kernel.paypass.implementations.resource.ResourceTransactionData;

import app.util.hex.HexUtils;
import util.TlvNode;

public class AssetResourceProvider implements ResourceProvider {

    public Resources resources;

    /**
     * When true and the CAPublicKeys_prod.json asset exists, processJson re-serializes that file,
     * hashes it into the manifest and serves it for CAPublicKeys.json requests.
     */
    public final boolean includeCaKeys;

    /**
     * Holds rebuilt file contents in insertion order: ProfileReader.json, then
     * CAPublicKeys_prod.json when included, then manifest.json. It stays empty when the
     * constructor gets null or empty TLV data.
     */
    public final LinkedHashMap<String, byte[]> processedFiles = new LinkedHashMap<>();

    public AssetResourceProvider(Context context, byte[] emvTags, boolean includeCaKeys) {
        // Must be set before processJson, which reads every asset through it.
        this.resources = context.getResources();
        this.includeCaKeys = includeCaKeys;
        processJson(emvTags);
    }



    /**
     * Probes an asset by opening it and closing it at once; any IOException, such as a missing
     * name, yields false.
     */
    public static boolean assetExists(Resources res, String name) {
        try {
            InputStream inputStream = res.getAssets().open(name);
            inputStream.close();
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies the stream until read signals its end with -1, and the buffer grows past its initial
     * capacity as needed; the caller still owns and closes the stream.
     */
    public static byte[] readStream(InputStream is) throws IOException {
        int rb;
        ByteArrayOutputStream bo = new ByteArrayOutputStream(5000);
        byte[] buffer = new byte[8092];
        while((rb = is.read(buffer)) > 0) {
            bo.write(buffer, 0, rb);
        }
        return bo.toByteArray();
    }

    /**
     * The finally block closes the asset even when reading fails, and the IOException still
     * reaches the caller.
     */
    private byte[] readAsset(String name) throws IOException {
        InputStream is = resources.getAssets().open(name);
        try {
            return readStream(is);
        } finally {
            is.close();
        }
    }

    /**
     * Hashes the string's bytes in the platform default charset and hex-encodes the digest; any
     * failure returns an empty string instead of throwing.
     */
    public final String sha1Hex(String str) {
        try {
            byte[] b = str.getBytes();
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] digest = md.digest(b);
            return HexUtils.bytesToHex(digest);
        } catch (Exception e) {
            return "";
        }
    }

    // Rebuilds ProfileReader.json, the CA key file and manifest.json from the terminal's TLV data
    public final void processJson(byte[] uiEmvTags) {
        String pps = "";

        // With null or empty input nothing is rebuilt, so getResource returns null for all names.
        if (uiEmvTags != null && uiEmvTags.length > 0) {
            try {
                Gson gson = new Gson();
                byte[] smEmvTags = TlvNode.find(uiEmvTags, 225).getValue();

                // ProfileReader.json
                Resource p = gson.fromJson(ByteUtility.byteArrayToAsciiString(new ByteArrayWrapper(readAsset("ProfileReader.json")).getBytes()), Resource.class);
                for (ResourceProfileReader pr: p.getProfileReader()) {
                    if(pr.getName().equals("PPS_MChip1")) {

                        // Each transaction data entry of the profile gets the same single new
                        // combination, because none of the lookups below depend on trd; the
                        // entry's previous combinations are replaced.
                        for (ResourceTransactionData trd : pr.getTransactionData()) {
                            TlvNode tlvAID = TlvNode.find(smEmvTags, 40710);
                            TlvNode tlvCatTrans = TlvNode.find(smEmvTags, 14647576);
                            TlvNode tlvRiskMan = TlvNode.find(smEmvTags, 40733);
                            TlvNode tlvTACDef = TlvNode.find(smEmvTags, 14647584);
                            TlvNode tlvTACDen = TlvNode.find(smEmvTags, 14647585);
                            TlvNode tlvTACOnl = TlvNode.find(smEmvTags, 14647586);
                            TlvNode tlvKernelCTLN = TlvNode.find(smEmvTags, 14647588);
                            TlvNode tlvKernelCTL = TlvNode.find(smEmvTags, 14647589);
                            TlvNode tlvKernelCVM = TlvNode.find(smEmvTags, 14647590);
                            TlvNode tlvSecurityCap = TlvNode.find(smEmvTags, 14647583);

                            ResourceSupportCombination resultCombination = new ResourceSupportCombination();
                            List<ResourceSupportCombination> resultResourceSupportCombinations = new ArrayList();
                            List<String> resultCombinations = new ArrayList();

                            resultCombination.setAid(tlvAID.getHexValue());
                            // Minimum length is the AID value's byte count, so a 7-byte AID gives
                            // 7.
                            resultCombination.setMinlen(tlvAID.getValue().length);
                            resultCombination.setProduct("");
                            resultCombination.setAsi(true);
                            resultCombination.setKernelID("02");

                            resultCombinations.add("ContactlessMposPilot");
                            resultCombinations.add("KernelConfig:B0");

                            resultCombinations.add("CVMCapabilityCVMRequired:" + tlvCatTrans.getHexValue());
                            resultCombinations.add("TerminalRiskManagementData:" + tlvRiskMan.getHexValue());
                            resultCombinations.add("ReaderCVMRequiredLimit:" + tlvKernelCVM.getHexValue());
                            resultCombinations.add("ReaderCTLOndevice:" + tlvKernelCTL.getHexValue());
                            resultCombinations.add("ReaderCTLNoOndevice:" + tlvKernelCTLN.getHexValue());
                            resultCombinations.add("SecurityCapability:" + tlvSecurityCap.getHexValue());
                            resultCombinations.add("TACDefault:" + tlvTACDef.getHexValue());
                            resultCombinations.add("TACDenial:" + tlvTACDen.getHexValue());
                            resultCombinations.add("TACOnline:" + tlvTACOnl.getHexValue());

                            resultCombination.setData(resultCombinations);
                            resultResourceSupportCombinations.add(resultCombination);
                            trd.setSupportCombinations(resultResourceSupportCombinations);
                        }
                    }
                }
                // The manifest hash below is computed over this same string, so ProfileReader.json
                // has to be serialized before the manifest.
                pps = gson.toJson(p);
                byte[] output = ByteUtility.asciiStringToByteArray(pps);
                processedFiles.put("ProfileReader.json", output);


                // manifest.json
                Resource m = gson.fromJson(ByteUtility.byteArrayToAsciiString(new ByteArrayWrapper(readAsset("manifest.json")).getBytes()), Resource.class);
                // Replaces the manifest's profile reader list with this single hash.
                String[] profileReaders ={sha1Hex(pps)};

                m.getManifest().setProfileReader(profileReaders);


                // When this check fails, the manifest's CA key list stays as it was read from
                // manifest.json.
                if(includeCaKeys && assetExists(resources,"CAPublicKeys_prod.json")){
                    Resource csa = gson.fromJson(ByteUtility.byteArrayToAsciiString(new ByteArrayWrapper(readAsset("CAPublicKeys_prod.json")).getBytes()), Resource.class);

                    // The hash and the stored bytes both come from Gson's re-serialization, not
                    // from the asset's original text, so they match each other.
                    String[] capublicKeys ={sha1Hex(gson.toJson(csa))};
                    m.getManifest().setCapPublicKeys(capublicKeys);
                    output = ByteUtility.asciiStringToByteArray(gson.toJson(csa));
                    processedFiles.put("CAPublicKeys_prod.json", output);
                }

                // manifest.json
                output = ByteUtility.asciiStringToByteArray(gson.toJson(m));
                processedFiles.put("manifest.json", output);
            } catch (IOException e) {
                // Only IOException is caught. Files stored before the failure stay in
                // processedFiles, so a rebuilt ProfileReader.json can be served alongside the
                // unmodified manifest asset.
                NfcSession.getInstance().getLogger().error("ResourceProvider", "processJson: EXCEPTION " + e.getMessage());
            }
        }
    }


    @Override
    public InputStream getResource(String s) {
        try {
            // Lookup order: a rebuilt file matching the exact name, then CAPublicKeys.json
            // (matched ignoring case) mapped to the rebuilt prod keys, then the raw asset.
            if(!processedFiles.isEmpty()){
                if(processedFiles.get(s) != null){
                    return new ByteArrayInputStream(processedFiles.get(s));
                }
                else if(s.equalsIgnoreCase("CAPublicKeys.json") && processedFiles.get("CAPublicKeys_prod.json") != null){
                    return new ByteArrayInputStream(processedFiles.get("CAPublicKeys_prod.json"));
                }
                return resources.getAssets().open(s);
            }
        } catch (Exception e) {
            NfcSession.getInstance().getLogger().error("ResourceProvider", "getResource: EXCEPTION " +  e.getMessage());
        }
        return null;
    }
}
