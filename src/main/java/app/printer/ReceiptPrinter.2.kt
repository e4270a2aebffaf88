package app.printer

import app.printer.ipc.PrinterClient
import app.setup.AppInitializer
import model.BookInfo
import my.com.elnefen.mpos.common.Enums
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets

// Prints receipts, either through the Centerm printer client or as raw printer commands.
// The members below are declared elsewhere in this class and are used here:
//   fun initialize()
//   fun feedLine()
//   @Synchronized fun appendBytes(bs: ByteArray)
//   fun printBitmap(bitmap: Bitmap)
//   fun printLine(bs: ByteArray)
class ReceiptPrinter {

    var buffer: ByteBuffer? = null
    var length = 0
    /**
     * Raw command sequences written through appendBytes. An alignment command applies to every
     * later line until the next one is appended, so each switch must come before the lines it
     * governs.
     */
    val alignLeft = byteArrayOf(0x1B, 0x61, 0x00)
    val alignCenter = byteArrayOf(0x1B, 0x61, 0x01)
    val fontNormal = byteArrayOf(0x1B, 0x21, 0x00)
    val fontLarge = byteArrayOf(0x1D, 0x21, 0x11)
    val normalSizeCmd = byteArrayOf(0x1D, 0x21, 0x00)


    /**
     * Both branches print the same receipt layout, one through the printer client and one as raw
     * bytes, so a field or condition changed in one branch must be changed in the other to keep
     * the receipts matching.
     */
    fun printReceipt(receipt: BookInfo) {

        if(Enums.AppFeature.CentermPrinter.isSupported()) {
            val instance = AppInitializer.instance
            val printerLib = instance.printer
            // printerLib is nullable, so when AppInitializer has no printer every call below is
            // skipped. The method then returns normally without printing anything.
            printerLib?.setDensity(19)
            printerLib?.setAlignment(PrinterClient.Alignment.CENTER)
            if (receipt.shopLogo != null) {
                printerLib?.feedPaper(1, null)
                printerLib?.printBitmap(receipt.shopLogo, null)
                // The FassBayar identifier drops TXN ID, ENT TYPE, TVR, TRAN CERT, APP NAME and
                // APP ID, and some of the feeds. The same comparison is repeated at each of those
                // spots.
                if (instance.configuration2.applicationIdentifier != Enums.ApplicationIdentifier.FassBayar.value) {
                    printerLib?.feedPaper(1, null)
                }
            }
            printerLib?.printText(receipt.shopName, null)
            printerLib?.printText(receipt.shopAddress, null)
            if (receipt.year != null) {
                printerLib?.printText("Co No: " + receipt.year, null)
            }
            if (receipt.contactNo != null) {
                printerLib?.printText(receipt.contactNo, null)
            }
            if (receipt.format != null) {
                printerLib?.printText("Counter No: " + receipt.format, null)
            }
            printerLib?.setAlignment(PrinterClient.Alignment.LEFT)
            printerLib?.printText("DATE   : " + receipt.title, null)
            printerLib?.printText("TIME   : " + receipt.brand, null)
            printerLib?.printText("BTH NO : " + receipt.currency, null)
            printerLib?.printText("INV NO : " + receipt.category, null)
            printerLib?.printText("MID    : " + receipt.condition, null)
            printerLib?.printText("TID    : " + receipt.publisher, null)
            if (instance.configuration2.applicationIdentifier != Enums.ApplicationIdentifier.FassBayar.value) {
                printerLib?.printText("TXN ID : " + receipt.description, null)
            }
            printerLib?.feedPaper(1, null)
            printerLib?.setAlignment(PrinterClient.Alignment.CENTER)
            printerLib?.printText(receipt.transactionType, null)
            printerLib?.printText(receipt.maskedPAN, null)
            printerLib?.setAlignment(PrinterClient.Alignment.LEFT)
            if (instance.configuration2.applicationIdentifier != Enums.ApplicationIdentifier.FassBayar.value) {
                printerLib?.printText("ENT TYPE  : " + receipt.price, null)
            }
            printerLib?.printText("CARD TYPE : " + receipt.createdDate, null)
            printerLib?.printText("APPR CODE : " + receipt.origin, null)
            printerLib?.printText("RREF NO   : " + receipt.reviews, null)
            if (instance.configuration2.applicationIdentifier != Enums.ApplicationIdentifier.FassBayar.value) {
                printerLib?.printText("TVR       : " + receipt.shipping, null)
            }
            val endDate = receipt.endDate
            // A "-" in endDate counts as no value. The blank feed in the else branch keeps the
            // receipt the same height whether or not the TSI line prints.
            if (endDate != null && endDate.isNotEmpty() && receipt.endDate != "-") {
                printerLib?.printText("TSI      : " + receipt.endDate, null)
            } else {
                printerLib?.feedPaper(1, null)
            }

            if (instance.configuration2.applicationIdentifier != Enums.ApplicationIdentifier.FassBayar.value) {
                // A null stock is replaced by a blank feed so the lines after it stay in the same
                // place.
                if (receipt.stock != null) {
                    printerLib?.printText("TRAN CERT : " + receipt.stock, null)
                } else {
                    printerLib?.feedPaper(1, null)
                }
                printerLib?.printText("APP NAME  : " + receipt.location, null)
                printerLib?.printText("APP ID    : " + receipt.warranty, null)
                printerLib?.feedPaper(1, null)
            }

            val reference = receipt.reference
            if (reference != null && reference.isNotEmpty()) {
                // Each amount line puts receipt.updatedDate before the value, e.g. "TOTAL
                // : " + updatedDate + " " + color.
                printerLib?.printText("Original        : " + receipt.updatedDate + " " + receipt.reference, null)
            }
            val comment = receipt.comment
            if (comment != null && comment.isNotEmpty()) {
                printerLib?.printText("Discounted      : " + receipt.updatedDate + " " + receipt.comment, null)
            }
            printerLib?.printText("TOTAL           : " + receipt.updatedDate + " " + receipt.color, null)
            val summary = receipt.summary
            if (summary != null && summary.isNotEmpty()) {
                // The fee line depends only on summary, so label prints, possibly as "null",
                // whenever summary is non-empty.
                printerLib?.printText("CASH OUT AMOUNT : " + receipt.updatedDate + " " + receipt.summary, null)
                printerLib?.printText("CASH OUT FEE    : " + receipt.updatedDate + " " + receipt.label, null)
            }
            printerLib?.feedPaper(1, null)
            printerLib?.setAlignment(PrinterClient.Alignment.CENTER)
            // The signature block prints only when notes is exactly "01". The dashed line still
            // prints when imgSignature is null.
            if (receipt.notes == "01") {
                if (receipt.imgSignature != null) {
                    printerLib?.printBitmap(receipt.imgSignature, null)
                }
                printerLib?.printText("_ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ ", null)
            }

            printerLib?.printText(receipt.cvmLabel, null)
            printerLib?.feedPaper(1, null)
            printerLib?.printText(receipt.cardholderName, null)
            printerLib?.feedPaper(1, null)
            printerLib?.printText(receipt.disclaimerLabel, null)
            if (instance.configuration2.applicationIdentifier != Enums.ApplicationIdentifier.FassBayar.value) {
                printerLib?.feedPaper(1, null)
            }
            printerLib?.printText(receipt.receiptCopyLabel, null)
            printerLib?.printText("VERSION : " + receipt.language, null)
            printerLib?.feedPaper(1, null)
        } else {

            // initialize() runs before any bytes are appended, so the commands in this branch
            // start from the state it sets.
            initialize()
            // The size and alignment are set once here and carry through the header lines until
            // alignLeft is appended.
            appendBytes(normalSizeCmd)
            appendBytes(alignCenter)
            if (receipt.shopLogo != null) {
                feedLine()
                printBitmap(receipt.shopLogo)
                feedLine()
            }
            printLine(receipt.shopName.toByteArray(StandardCharsets.UTF_8))
            printLine(receipt.shopAddress.toByteArray(StandardCharsets.UTF_8))
            if (receipt.year != null) {
                // String.format renders a null argument as "null", so a missing field prints as
                // e.g. "Co No: null". The null checks around it are what stop that here.
                printLine(String.format("Co No: %s", receipt.year).toByteArray(StandardCharsets.UTF_8))
            }
            if (receipt.contactNo != null) {
                printLine(receipt.contactNo.toByteArray(StandardCharsets.UTF_8))
            }
            if (receipt.format != null) {
                printLine(String.format("Counter No: %s", receipt.format).toByteArray(StandardCharsets.UTF_8))
            }
            // From here the detail lines are left-aligned. The alignment switches back to centre
            // only for the transaction type and masked PAN block.
            appendBytes(alignLeft)

            printLine(String.format("DATE   : %s", receipt.title).toByteArray(StandardCharsets.UTF_8))
            printLine(String.format("TIME   : %s", receipt.brand).toByteArray(StandardCharsets.UTF_8))
            printLine(String.format("BTH NO : %s", receipt.currency).toByteArray(StandardCharsets.UTF_8))
            printLine(String.format("INV NO : %s", receipt.category).toByteArray(StandardCharsets.UTF_8))
            printLine(String.format("MID    : %s", receipt.condition).toByteArray(StandardCharsets.UTF_8))
            printLine(String.format("TID    : %s", receipt.publisher).toByteArray(StandardCharsets.UTF_8))
            if (AppInitializer.instance.configuration2.applicationIdentifier != Enums.ApplicationIdentifier.FassBayar.value) {
                printLine(String.format("TXN ID : %s", receipt.description).toByteArray(StandardCharsets.UTF_8))
            }
            feedLine()
            appendBytes(alignCenter)

            printLine(receipt.transactionType.toByteArray(StandardCharsets.UTF_8))
            printLine(receipt.maskedPAN.toByteArray(StandardCharsets.UTF_8))
            appendBytes(alignLeft)


            if (AppInitializer.instance.configuration2.applicationIdentifier != Enums.ApplicationIdentifier.FassBayar.value) {
                printLine(String.format("ENT TYPE  : %s", receipt.price).toByteArray(StandardCharsets.UTF_8))
            }
            printLine(String.format("CARD TYPE : %s", receipt.createdDate).toByteArray(StandardCharsets.UTF_8))
            printLine(String.format("APPR CODE : %s", receipt.origin).toByteArray(StandardCharsets.UTF_8))
            printLine(String.format("RREF NO   : %s", receipt.reviews).toByteArray(StandardCharsets.UTF_8))
            if (AppInitializer.instance.configuration2.applicationIdentifier != Enums.ApplicationIdentifier.FassBayar.value) {
                printLine(String.format("TVR       : %s", receipt.shipping).toByteArray(StandardCharsets.UTF_8))
            }
            // When endDate is missing or "-", an empty line is printed instead, the same
            // height-keeping rule as the client branch.
            printLine((if (receipt.endDate != null && receipt.endDate.length != 0 && receipt.endDate != "-") String.format("TSI      : %s", receipt.endDate) else "").toByteArray(StandardCharsets.UTF_8))
            if (AppInitializer.instance.configuration2.applicationIdentifier != Enums.ApplicationIdentifier.FassBayar.value) {
                if (receipt.stock != null) {
                    printLine(String.format("TRAN CERT : %s", receipt.stock).toByteArray(StandardCharsets.UTF_8))
                } else {
                    // String.format("") gives an empty string, so this prints a blank line in
                    // place of TRAN CERT.
                    printLine(String.format("").toByteArray(StandardCharsets.UTF_8))
                }
                printLine(String.format("APP NAME  : %s", receipt.location).toByteArray(StandardCharsets.UTF_8))
                printLine(String.format("APP ID    : %s", receipt.warranty).toByteArray(StandardCharsets.UTF_8))
            }
            feedLine()

            if (receipt.reference != null && receipt.reference.length != 0) {
                printLine(String.format("Original        : %s %s", receipt.updatedDate, receipt.reference).toByteArray(StandardCharsets.UTF_8))
            }
            if (receipt.comment != null && receipt.comment.length != 0) {
                printLine(String.format("Discounted      : %s %s", receipt.updatedDate, receipt.comment).toByteArray(StandardCharsets.UTF_8))
            }
            printLine(String.format("TOTAL           : %s %s", receipt.updatedDate, receipt.color).toByteArray(StandardCharsets.UTF_8))
            if (receipt.summary != null && receipt.summary.length != 0) {
                printLine(String.format("CASH OUT AMOUNT : %s %s", receipt.updatedDate, receipt.summary).toByteArray(StandardCharsets.UTF_8))
                printLine(String.format("CASH OUT FEE    : %s %s", receipt.updatedDate, receipt.label).toByteArray(StandardCharsets.UTF_8))
            }
            feedLine()
            appendBytes(alignCenter)
            if (receipt.notes == "01") {
                if (receipt.imgSignature != null) printBitmap(receipt.imgSignature)
                printLine("_ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ ".toByteArray(StandardCharsets.UTF_8))
            }

            printLine(receipt.cvmLabel.toByteArray(StandardCharsets.UTF_8))
            feedLine()
            printLine(receipt.cardholderName.toByteArray(StandardCharsets.UTF_8))
            feedLine()
            printLine(receipt.disclaimerLabel.toByteArray(StandardCharsets.UTF_8))
            feedLine()
            printLine(receipt.receiptCopyLabel.toByteArray(StandardCharsets.UTF_8))
            printLine(String.format("VERSION : %s", receipt.language).toByteArray(StandardCharsets.UTF_8))
            feedLine()
        }
    }
}
