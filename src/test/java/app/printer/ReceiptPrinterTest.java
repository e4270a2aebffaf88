package app.printer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.printer.ipc.DevicePrinter;
import app.setup.AppInitializer;
import com.pos.sdk.DeviceManager;
import device.ipc.DeviceConnector;
import device.ipc.DeviceType;
import model.BookInfo;
import my.com.elnefen.mpos.common.Enums.AppFeature;
import my.com.elnefen.mpos.model.vo.SettlementReceiptDetailVO;
import receipt.SettlementSummary;

/** Issue #14: receipts printed on the terminal's own printer, reached as the app binds it. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptPrinterTest {
    private final DevicePrinter printer = new DevicePrinter();

    @Before
    public void bindTheTerminalPrinter() {
        Application app = RuntimeEnvironment.getApplication();
        AppFeature.setSupportedFeatures(EnumSet.of(AppFeature.CentermPrinter));
        DeviceConnector.setService(null);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(DeviceConnector.packageName, "com.pos.sdk.CpaySdkQService"),
                new DeviceManager().register(DeviceType.PRINTER, printer));
        AppInitializer.INSTANCE.setupServices(app);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String paper() {
        return new String(printer.getPaper(), StandardCharsets.UTF_8);
    }

    @Test
    public void aSaleReceiptPrintsItsFields() {
        BookInfo receipt = new BookInfo();
        receipt.shopName = "KEDAI ABC";
        receipt.title = "16 Dec 2026";
        receipt.condition = "MID000123";
        receipt.publisher = "TID0042";
        receipt.transactionType = "SALE";
        receipt.maskedPAN = "************4242";
        receipt.origin = "A1B2C3";
        receipt.updatedDate = "BND";
        receipt.color = "12.50";

        ReceiptPrinter.Companion.buildSettlementReceipt(PaymentMode.DEFAULT, receipt, Collections.emptyList());

        String paper = paper();
        assertTrue(paper, paper.contains("KEDAI ABC\n"));
        assertTrue(paper, paper.contains("DATE   : 16 Dec 2026\n"));
        assertTrue(paper, paper.contains("MID    : MID000123\nTID    : TID0042\n"));
        assertTrue(paper, paper.contains("SALE\n************4242\n"));
        assertTrue(paper, paper.contains("APPR CODE : A1B2C3\n"));
        assertTrue(paper, paper.contains("TOTAL           : BND 12.50\n"));
    }

    @Test
    public void aSettlementReportPrintsItsTotalsAndRows() {
        BookInfo report = new BookInfo();
        report.favorite = false;
        report.printerSettlementVO = new SettlementSummary();
        report.printerSettlementVO.settledCount = 3;
        report.printerSettlementVO.totalAmount = "BND 75.00";
        report.printerSettlementVO.voidedCount = 1;
        report.printerSettlementVO.totalVoidedAmount = "BND 5.00";
        SettlementReceiptDetailVO row = new SettlementReceiptDetailVO();
        row.setTransactionType("VISA");
        row.setGrandTransactionCount(3);
        row.setGrandAmount("75.00");

        ReceiptPrinter.Companion.buildSettlementReceiptWithTransactions(PaymentMode.SettlementDetail, report,
                Collections.singletonList(row), Collections.emptyList());

        String paper = paper();
        assertTrue(paper, paper.contains("DETAIL REPORT\n"));
        assertTrue(paper, paper.contains("SETTLEMENT REPORT\n"));
        assertTrue(paper, paper.contains("Total Settled Count:             3\nTotal Settled Amount: \nBND 75.00\n"));
        assertTrue(paper, paper.contains("Total Voided Count:              1\n"));
        assertTrue(paper, paper.contains("Transaction Type:             VISA\n"));
        assertTrue(paper, paper.contains("Amount:                      75.00\n"));
        assertTrue(paper, paper.contains("Settlement Accepted\n"));
    }
}
