package receipt;

import android.graphics.Bitmap;

import model.BookInfo;

/**
 * The receipt of one settlement, built by the settlement dialog and handed to ReceiptPrinter. Each
 * setter fills the receipt field that the settlement reports print: the date and time go on the
 * "Date/Time" line, the app version on the "v..." line, and qr false selects the card totals.
 */
public class SettlementReceiptInfo extends BookInfo {

    public void setLogo(Bitmap value) {
        imgLogo = value;
    }

    public void setShopName(String value) {
        shopName = value;
    }

    public void setShopAddress(String value) {
        shopAddress = value;
    }

    public void setReceiptDate(String value) {
        title = value;
    }

    public void setReceiptTime(String value) {
        brand = value;
    }

    public void setAppVersion(String value) {
        language = value;
    }

    public void setQr(boolean value) {
        favorite = value;
    }

    public void setMid(String value) {
        condition = value;
    }

    public void setSummary(SettlementSummary value) {
        printerSettlementVO = value;
    }
}
