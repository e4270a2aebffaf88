/*
 * Holds one supported combination inside a ResourceTransactionData. Gson fills each field from the
 * JSON key of the same name.
 */
package my.com.elnefen.reader.internal.kernel.paypass.implementations.resource;

import java.util.List;

public class ResourceSupportCombination {

    private String aid;
    /**
     * A primitive, so a missing asi key leaves it false rather than null.
     */
    private boolean asi;
    private List<String> data;
    /**
     * Kept as text, so callers compare kernel IDs as Strings.
     */
    private String kernelID;
    /**
     * A primitive int, so a missing minlen key leaves it 0.
     */
    private int minlen;
    private String product;

    public String getAid() {
        return aid;
    }

    public List<String> getData() {
        return data;
    }

    public String getKernelID() {
        return kernelID;
    }

    public int getMinlen() {
        return minlen;
    }

    public String getProduct() {
        return product;
    }

    public boolean isAsi() {
        return asi;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public void setAsi(boolean asi) {
        this.asi = asi;
    }

    public void setData(List<String> data) {
        this.data = data;
    }

    public void setKernelID(String kernelID) {
        this.kernelID = kernelID;
    }

    public void setMinlen(int minlen) {
        this.minlen = minlen;
    }

    public void setProduct(String product) {
        this.product = product;
    }
}
