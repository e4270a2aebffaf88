package app.printer

import android.graphics.Bitmap
import android.graphics.Color
import app.printer.ipc.PrinterClient
import app.setup.AppInitializer
import model.BookInfo
import my.com.elnefen.mpos.common.Enums.AppFeature
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets

class ReceiptPrinter {

    // Text formatting constants
    val ALIGN_CENTER = byteArrayOf(0x1B, 0x61, 0x01)

    val ALIGN_LEFT = byteArrayOf(0x1B, 0x61, 0x00)

    val FONT_NORMAL = byteArrayOf(0x1B, 0x21, 0x00)       // Normal text


    val BOLD_FONT = byteArrayOf(0x1B, 0x21, 0x01)



    /**
     * GS ! n takes the width multiplier in the high nibble and the height multiplier in the low
     * nibble, so 0x11 doubles both.
     */
    val FONT_LARGE = byteArrayOf(0x1D, 0x21, 0x11)   // Large text (double width & height)

    lateinit var buffer: ByteBuffer
    var length = 0


    // Convert Bitmap to Monochrome (1-bit per pixel) and print it
    fun printBitmap(bitmap: Bitmap) {
        val width = bitmap.width
        val height = bitmap.height

        // This is the width divided by 8, rounded up, because each byte holds 8 pixels. For
        // example, width 384 gives 48 bytes and width 385 gives 49.
        val bytesPerRow = (width - 1) / 8 + 1
        // The array starts all zero, so every pixel is white until its bit is set.
        val imageBytes = ByteArray(bytesPerRow * height)

        // getPixels is called with stride = width, so pixel (x, y) sits at y * width + x.
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        for (y in 0 until height) {
            for (x in 0 until width) {
                val pixel = pixels[y * width + x]
                // Weighted luminance from 0 to 255. Values of 127 or less count as black.
                val gray = (0.299 * Color.red(pixel) + 0.587 * Color.green(pixel) + 0.114 * Color.blue(pixel)).toInt()
                val byteIndex = y * bytesPerRow + (x / 8)
                if (gray <= 127) { // Black
                    // The leftmost pixel is the most significant bit. x=0 sets 0x80 in byte 0, and
                    // x=9 sets 0x40 in byte 1.
                    imageBytes[byteIndex] = (imageBytes[byteIndex].toInt() or (1 shl (7 - (x % 8)))).toByte()
                } else { // White
                    imageBytes[byteIndex] = (imageBytes[byteIndex].toInt() or (0 shl (7 - (x % 8)))).toByte()
                }
            }
        }

        // GS v 0 (Print Raster Image)
        val printCommand = byteArrayOf(
            0x1D, 0x76, 0x30, 0x00,  // GS v 0, mode 0
            (bytesPerRow % 256).toByte(), (bytesPerRow / 256).toByte(), // xL, xH
            (height % 256).toByte(), (height / 256).toByte() // yL, yH
        )

        // The GS v 0 header has to come before the raster data. Its size fields are little-endian,
        // so height 300 is sent as yL=44, yH=1.
        appendBytes(printCommand)
        appendBytes(imageBytes)

        // Feed line after printing image
        feedLine()
    }

    // Print text with newline
    fun printLine(text: ByteArray) {
        // This local buffer shadows the class-level buffer. "\n" is one byte in UTF-8, hence
        // text.size + 1.
        val buffer = ByteBuffer.allocate(text.size + 1) // Add space for newline
        buffer.put(text)
        buffer.put("\n".toByteArray(StandardCharsets.UTF_8))
        appendBytes(buffer.array())
    }



    /**
     * The Centerm path drives PrinterClient calls. The other path builds raw ESC/POS bytes through
     * appendBytes.
     */
    fun printReceipt4(receipt: BookInfo) {
        if (AppFeature.CentermPrinter.isSupported()) {
            // If getPrinter returns null, every printer?. call below is skipped and nothing is
            // printed.
            val printer = AppInitializer.getPrinter()
            // Density 19 stays in effect until it is lowered to 13 before the footer.
            printer?.setDensity(19)
            printer?.setAlignment(PrinterClient.Alignment.CENTER)
            printer?.printText(receipt.shopName, null)
            printer?.printText(receipt.shopAddress, null)
            printer?.feedPaper(1, null)
            printer?.setAlignment(PrinterClient.Alignment.CENTER)
            printer?.printText(receipt.transactionType, null)
            printer?.feedPaper(1, null)
            printer?.setAlignment(PrinterClient.Alignment.LEFT)
            // The label is padded to 9 characters, then a space and a 24-wide right-aligned value,
            // which gives 34 columns. A null value prints as "null", and values longer than 24 are
            // not cut.
            printer?.printText(String.format("%s %24s", "DATE     ", receipt.title), null)
            printer?.printText(String.format("%s %24s", "TIME     ", receipt.brand), null)
            printer?.printText(
                String.format("%s %24s", "MID      ", receipt.condition),
                null
            )
            printer?.printText(
                String.format("%s %24s", "TID      ", receipt.material),
                null
            )
            printer?.feedPaper(1, null)

            printer?.printText(String.format(
                "%s %24s",
                "BTH NO   ",
                receipt.currency
            ), null)
            printer?.printText(
                String.format("%s %24s", "INV NO   ", receipt.rating),
                null
            )
            printer?.printText(String.format(
                "%s %24s",
                "TXN ID   ",
                receipt.description
            ), null)

            printer?.feedPaper(1, null)
            printer?.printText(String.format(
                "%s %24s", "APPR CODE", receipt.origin
            ), null)
            printer?.printText(String.format(
                "%s %24s", "RREF NO  ", receipt.reviews
            ), null)
            printer?.printText(String.format(
                "%s %24s", "TVR      ", receipt.shipping
            ), null)
            // The TC row is omitted when stock is null.
            if (receipt.stock != null) {
                printer?.printText(String.format(
                    "%s %24s", "TC       ", receipt.stock
                ), null)
            }
            // The TSI row is omitted when endDate is null, empty or "-".
            if (receipt.endDate != null && receipt.endDate.isNotEmpty() && receipt.endDate != "-") {
                printer?.printText(String.format(
                    "%s %24s",
                    "TSI      ",
                    receipt.endDate
                ), null)
            }
            printer?.feedPaper(1, null)
            printer?.printText(
                String.format("%s %24s", "ENT TYPE ", receipt.price),
                null
            )

            printer?.printText(
                String.format("%s %24s", "AID      ", receipt.warranty),
                null
            )
            printer?.feedPaper(1, null)


            // "TOTAL " is followed by at most 3 characters of updatedDate in a 4-wide field, then
            // the 24-wide value. For example, "MYR" prints as "TOTAL  MYR…", 34 columns in all.
            printer?.printText(
                (String.format(
                    "%s%4.3s%24s", "TOTAL ", receipt.updatedDate, receipt.color
                )), null
            )
            printer?.feedPaper(1, null)

            printer?.setAlignment(PrinterClient.Alignment.CENTER)
            printer?.printText(receipt.maskedPAN, null)
            printer?.printText(receipt.applicationLabel, null)
            printer?.feedPaper(1, null)

            // The signature area appears only when notes equals "01". The underline prints even if
            // there is no signature image.
            if (receipt.notes == "01") {
                val bitmap1 = receipt.imgSignature;
                if (bitmap1 != null) {
                    printer?.printBitmap(bitmap1, null)
                }
                printer?.printText("________________________________", null)
            }


            printer?.setAlignment(PrinterClient.Alignment.CENTER)
            printer?.printText(receipt.cvmLabel, null)

            printer?.feedPaper(1, null)
            printer?.printText(receipt.cardholderName, null)

            printer?.setDensity(13);
            printer?.setPrintEnabled(true)

            printer?.feedPaper(1, null)
            printer?.setAlignment(PrinterClient.Alignment.CENTER)
            printer?.printText(receipt.disclaimerLabel, null)
            printer?.feedPaper(1, null)
            printer?.printText(receipt.receiptCopyLabel, null)
            printer?.printText("VERSION " + receipt.language, null)
        } else {

            initialize()
            appendBytes(ALIGN_CENTER)
            printLine(receipt.shopName.toByteArray(StandardCharsets.UTF_8))
            printLine(receipt.shopAddress.toByteArray(StandardCharsets.UTF_8))
            feedLine()
            appendBytes(ALIGN_CENTER)
            printLine(receipt.transactionType.toByteArray(StandardCharsets.UTF_8))
            feedLine()

            appendBytes(ALIGN_LEFT)
            // The raw path uses "%s%23s", giving 9 + 23 = 32 columns, the same width as the
            // 32-character underline.
            printLine(
                String.format(
                    "%s%23s",
                    "DATE     ",
                    receipt.title
                ).toByteArray(StandardCharsets.UTF_8)
            )
            printLine(
                String.format(
                    "%s%23s",
                    "TIME     ",
                    receipt.brand
                ).toByteArray(StandardCharsets.UTF_8)
            )
            printLine(
                String.format(
                    "%s%23s",
                    "MID      ",
                    receipt.condition
                ).toByteArray(StandardCharsets.UTF_8)
            )
            printLine(
                String.format(
                    "%s%23s",
                    "TID      ",
                    receipt.material
                ).toByteArray(StandardCharsets.UTF_8)
            )
            feedLine()

            printLine(
                String.format(
                    "%s%23s",
                    "BTH NO   ",
                    receipt.currency
                ).toByteArray(StandardCharsets.UTF_8)
            )
            printLine(
                String.format(
                    "%s%23s",
                    "INV NO   ",
                    receipt.rating
                ).toByteArray(StandardCharsets.UTF_8)
            )
            printLine(
                String.format(
                    "%s%23s",
                    "TXN ID   ",
                    receipt.description
                ).toByteArray(StandardCharsets.UTF_8)
            )

            feedLine()
            printLine(
                String.format(
                    "%s%23s",
                    "APPR CODE",
                    receipt.origin
                ).toByteArray(StandardCharsets.UTF_8)
            )
            printLine(
                String.format(
                    "%s%23s",
                    "RREF NO  ",
                    receipt.reviews
                ).toByteArray(StandardCharsets.UTF_8)
            )
            printLine(
                String.format(
                    "%s%23s",
                    "TVR      ",
                    receipt.shipping
                ).toByteArray(StandardCharsets.UTF_8)
            )
            if (receipt.stock != null) {
                printLine(
                    String.format(
                        "%s%23s",
                        "TC       ",
                        receipt.stock
                    ).toByteArray(StandardCharsets.UTF_8)
                )
            }
            if (receipt.endDate != null && receipt.endDate.isNotEmpty() && receipt.endDate != "-") {
                printLine(
                    String.format(
                        "%s%23s",
                        "TSI      ",
                        receipt.endDate
                    ).toByteArray(StandardCharsets.UTF_8)
                )
            }
            feedLine()
            printLine(
                String.format(
                    "%s%23s",
                    "ENT TYPE ",
                    receipt.price
                ).toByteArray(StandardCharsets.UTF_8)
            )
            printLine(
                String.format(
                    "%s%23s",
                    "AID      ",
                    receipt.warranty
                ).toByteArray(StandardCharsets.UTF_8)
            )
            feedLine()


            // "%3.3s" keeps exactly 3 characters of updatedDate, so 6 + 3 + 23 = 32 columns. This
            // is one narrower than the Centerm layout.
            printLine(
                String.format(
                    "%s%3.3s%23s",
                    "TOTAL ",
                    receipt.updatedDate,
                    receipt.color
                ).toByteArray(StandardCharsets.UTF_8)
            )
            feedLine()

            appendBytes(ALIGN_CENTER)
            printLine(receipt.maskedPAN.toByteArray(StandardCharsets.UTF_8))
            printLine(receipt.applicationLabel.toByteArray(StandardCharsets.UTF_8))
            feedLine()

            if (receipt.notes == "01") {
                if (receipt.imgSignature != null) {
                    val bitmap1 = receipt.imgSignature;
                    if (bitmap1 != null) {
                        // printBitmap already feeds a line after the image, so the underline
                        // starts on a fresh line.
                        printBitmap(bitmap1);
                    }
                }
                printLine("________________________________".toByteArray(StandardCharsets.UTF_8))
            }


            appendBytes(ALIGN_CENTER)
            printLine(receipt.cvmLabel.toByteArray(StandardCharsets.UTF_8))
            feedLine()
            printLine(receipt.cardholderName.toByteArray(StandardCharsets.UTF_8))

            // Alignment and font are sent again after this call for the footer block.
            initialize()
            // This is ESC ! with bit 0 set, and it applies to every footer line that follows.
            appendBytes(BOLD_FONT)

            feedLine()
            appendBytes(ALIGN_CENTER) // Center text for footer
            printLine(receipt.disclaimerLabel.toByteArray(StandardCharsets.UTF_8))
            feedLine()
            printLine(receipt.receiptCopyLabel.toByteArray(StandardCharsets.UTF_8))
            printLine(
                String.format(
                    "VERSION %s",
                    receipt.language
                ).toByteArray(StandardCharsets.UTF_8)
            )

        }
    }

}
