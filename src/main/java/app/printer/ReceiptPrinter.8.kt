package app.printer

import app.printer.ipc.PrinterClient
import app.setup.AppInitializer
import java.nio.ByteBuffer
import java.nio.charset.Charset
import model.BookInfo
import my.com.elnefen.mpos.common.Enums.AppFeature

// Builds and prints a receipt, either through the PrinterClient when the Centerm printer is
// supported, or otherwise as raw ESC/POS command bytes.
class ReceiptPrinter {

    var buffer: ByteBuffer? = null
    var length = 0


    // ESC/POS commands
    val alignCenter = byteArrayOf(0x1B, 'a'.code.toByte(), 0x01) // Center alignment
    val alignLeft = byteArrayOf(0x1B, 'a'.code.toByte(), 0x00) // Left alignment
    val fontNormal = byteArrayOf(0x1B, '!'.code.toByte(), 0x00) // Normal font
    /**
     * 0x11 sets both the width multiplier (high nibble) and the height multiplier (low nibble) to
     * two.
     */
    val fontLarge = byteArrayOf(0x1D, '!'.code.toByte(), 0x11) // Large font (double height/width)


    /**
     * Both branches emit the same lines in the same order. Keep them in step when changing the
     * receipt layout.
     */
    fun printReceipt5(receipt: BookInfo) {
        if(AppFeature.CentermPrinter.isSupported){
            // The printer may be null, and every call below repeats the null check. With no
            // printer, nothing is printed and no error is raised. Because printer is a local val,
            // it cannot change between these calls.
            val printer = AppInitializer.getInstance().printer
            printer?.let {
                it.setDensity(0x13)
            }
            printer?.let {
                it.setAlignment(PrinterClient.Alignment.CENTER)
            }
            // When a logo is present, it gets one paper feed before and one after. Without a logo,
            // neither feed is added.
            if(receipt.shopLogo!=null) {
                printer?.let {
                    it.feedPaper(1, null)
                }
                printer?.let {

                    it.printBitmap(receipt.shopLogo, null)
                }
                printer?.let {
                    it.feedPaper(1, null)
                }
            }
            printer?.let {
                it.printText(receipt.shopName, null)
            }
            printer?.let {
                it.printText(receipt.shopAddress, null)
            }
            if(receipt.year!=null) {
                printer?.let {
                    it.printText("Co No: " + receipt.year, null)
                }
            }

            if(receipt.contactNo!=null) {
                printer?.let {
                    it.printText(receipt.contactNo, null)
                }
            }

            if(receipt.format!=null) {
                printer?.let {
                    it.printText("Counter No: " + receipt.format, null)
                }
            }
            printer?.let {
                it.feedPaper(1, null)
            }
            printer?.let {
                it.setAlignment(PrinterClient.Alignment.LEFT)
            }
            printer?.let {
                it.printText("DATE/TIME: "+receipt.title+" "+receipt.brand, null)
            }
            printer?.let {
                it.printText("MID:"+receipt.condition +" TID:"+ receipt.material, null)
            }
            printer?.let {
                it.printText("BTH NO: "+ receipt.currency, null)
            }
            printer?.let {
                it.printText("INV NO: "+ receipt.rating, null)
            }
            printer?.let {
                it.feedPaper(1, null)
            }
            printer?.let {
                it.setAlignment(PrinterClient.Alignment.CENTER)
            }
            printer?.let {
                it.printText("QR " + receipt.qrCode, null)
            }
            printer?.let {
                it.feedPaper(1, null)
            }
            printer?.let {
                it.setAlignment(PrinterClient.Alignment.LEFT)
            }
            printer?.let {
                    it.printText(receipt.cardType, null)
            }
            printer?.let {
                    it.printText("ENT TYPE: " + receipt.price , null)
            }
            printer?.let {
                    it.printText("TRACE#: " + receipt.category , null)
            }
            printer?.let {
                it.printText("RREF: "+receipt.reviews, null)
            }
            printer?.let {
                it.printText("SALES DESCRIPTION: "+receipt.seller , null)
            }

            printer?.let {
                it.feedPaper(1, null)
            }
            // A null or empty reference drops the whole line rather than printing a blank value.
            // Comment is treated the same way below.
            val showOriginal = !(receipt.reference.isNullOrEmpty())
            if(showOriginal) {
                printer?.let {
                    // "Original:" plus a space and a 24-wide right-aligned field makes a 34-column
                    // line. For example, a 6-character reference gets 18 leading spaces. A
                    // reference longer than 24 characters is not cut, so the line grows.
                    // Discounted (11+1+22) and Amount (7+1+26) below also total 34 columns.
                    val formattedString = "%s %24s".format("Original:", receipt.reference)

                    it.printText(formattedString, null)
                }

            }
            val showComment = !(receipt.comment.isNullOrEmpty())
            if(showComment) {
                printer?.let {
                    val formattedString2 = "%s %22s".format("Discounted:", receipt.comment)

                    it.printText(formattedString2, null)
                }

            }
            printer?.let {
                // This line is printed even when the value is empty, unlike Original and
                // Discounted. A null value comes out as the word "null".
                val formattedString3= "%s %26s".format("Amount:", receipt.color)

                it.printText(formattedString3,null)
            }
            printer?.let {
                it.feedPaper(1, null)
            }
            printer?.let {
                it.setAlignment(PrinterClient.Alignment.CENTER)
            }
            // The signature block is printed only when notes equals the string "01". Within it,
            // the underscore rule is printed even when there is no signature bitmap.
            if (receipt.notes == "01") {
                if (receipt.imgSignature != null) {
                    printer?.let {
                        it.printBitmap(receipt.imgSignature, null)
                    }
                }
                printer?.let {
                    it.printText("________________________________", null)
                }
            }
            printer?.let {
                it.feedPaper(1, null)
            }
                printer?.let {
                    it.printText(receipt.cvmLabel, null)
                }
            printer?.let {
                it.feedPaper(1, null)
            }

                printer?.let {
                    it.printText(receipt.receiptCopyLabel, null)
                }
            printer?.let {
                it.feedPaper(1, null)
            }

                printer?.let {
                    it.printText("v"+receipt.language, null)
                }
            printer?.let {
                it.feedPaper(1, null)
            }


        }
        else {
            initialize()
            // ESC a sets a justification mode that stays in effect for the lines that follow. Each
            // switch here governs every line until the next alignCenter or alignLeft.
            appendBytes(alignCenter)
            if (receipt.shopLogo != null) {
                feedLine()
                printBitmap(receipt.shopLogo)
                feedLine()
            }
            printLine(receipt.shopName.toByteArray(Charset.forName("UTF-8")))
            printLine(receipt.shopAddress.toByteArray(Charset.forName("UTF-8")))
            if (receipt.year != null) {
                printLine(
                    String.format("Co No: %s", receipt.year).toByteArray(
                        Charset.forName("UTF-8")
                    )
                )
            }
            if (receipt.contactNo != null) {
                printLine(receipt.contactNo.toByteArray(Charset.forName("UTF-8")))
            }
            if (receipt.format != null) {
                printLine(
                    String.format("Counter No: %s", receipt.format).toByteArray(
                        Charset.forName(
                            "UTF-8"
                        )
                    )
                )
            }
            feedLine()
            appendBytes(alignLeft)
            printLine(
                String.format("DATE/TIME: %s", (receipt.title + " " + receipt.brand)).toByteArray(
                    Charset.forName("UTF-8")
                )
            )
            // MID is left-justified in 19 columns and followed by a space, so TID starts in column
            // 21 when the MID text is at most 19 characters. For example, "MID:1234567" (11
            // characters) gets 8 trailing spaces. The PrinterClient path joins MID and TID with a
            // single space instead.
            printLine(
                String.format(
                    "%-19s %s",
                    String.format("MID:%s", receipt.condition),
                    String.format("TID:%s", receipt.material)
                ).toByteArray(Charset.forName("UTF-8"))
            )
            printLine(
                String.format("%s%s", "BTH NO: ", receipt.currency).toByteArray(
                    Charset.forName(
                        "UTF-8"
                    )
                )
            )
            printLine(
                String.format("%s%s", "INV NO: ", receipt.rating).toByteArray(
                    Charset.forName(
                        "UTF-8"
                    )
                )
            )
            feedLine()
            appendBytes(alignCenter)
            printLine(
                String.format("QR " + receipt.qrCode).toByteArray(
                    Charset.forName(
                        "UTF-8"
                    )
                )
            )
            feedLine()
            appendBytes(alignLeft)
            printLine(receipt.cardType.toByteArray(Charset.forName("UTF-8")))
            printLine(
                String.format("%s%s", "ENT TYPE: ", receipt.price).toByteArray(
                    Charset.forName(
                        "UTF-8"
                    )
                )
            )
            printLine(
                String.format("%s%s", "TRACE#: ", receipt.category).toByteArray(
                    Charset.forName(
                        "UTF-8"
                    )
                )
            )
            printLine(
                String.format("%s%s", "RREF: ", receipt.reviews).toByteArray(
                    Charset.forName(
                        "UTF-8"
                    )
                )
            )
            printLine(
                String.format("%s%s", "SALES DESCRIPTION: ", receipt.seller).toByteArray(
                    Charset.forName(
                        "UTF-8"
                    )
                )
            )
            feedLine()
            val showOriginal = !(receipt.reference.isNullOrEmpty())
            if (showOriginal) {
                // In this path the label and field have no space between them. Original (9+23),
                // Discounted (11+21) and Amount (7+25) each total 32 columns. That is the width of
                // the 32-underscore signature rule, and two columns fewer than in the
                // PrinterClient path.
                printLine(
                    String.format("%s%23s", "Original:", receipt.reference).toByteArray(
                        Charset.forName(
                            "UTF-8"
                        )
                    )
                )
            }
            val showComment = !(receipt.comment.isNullOrEmpty())
            if (showComment) {
                printLine(
                    String.format("%s%21s", "Discounted:", receipt.comment).toByteArray(
                        Charset.forName(
                            "UTF-8"
                        )
                    )
                )
            }
            printLine(
                String.format("%s%25s", "Amount:", receipt.color).toByteArray(
                    Charset.forName(
                        "UTF-8"
                    )
                )
            )
            feedLine()
            appendBytes(alignCenter)
            if (receipt.notes == "01") {
                if (receipt.imgSignature != null) {
                    printBitmap(receipt.imgSignature)
                }
                printLine(
                    "________________________________".toByteArray(
                        Charset.forName(
                            "UTF-8"
                        )
                    )
                )
            }
            feedLine()
            printLine(receipt.cvmLabel.toByteArray(Charset.forName("UTF-8")))
            feedLine()
            printLine(receipt.receiptCopyLabel.toByteArray(Charset.forName("UTF-8")))
            feedLine()
            printLine(
                String.format("v%s", receipt.language).toByteArray(
                    Charset.forName(
                        "UTF-8"
                    )
                )
            )
            feedLine()
        }
    }
}
