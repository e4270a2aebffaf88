/*
 * Prints a BookInfo, with optional settlement and transaction lists, as a receipt or report whose
 * layout is chosen by PaymentMode. A companion factory creates a new instance and calls build,
 * which prints the logo, runs one template method and then ends the job. Each template method
 * checks AppFeature.CentermPrinter itself. When it is supported, the template drives
 * AppInitializer.printer call by call; otherwise it appends command bytes and text lines to
 * printBuffer through appendBytes, which keeps length equal to the bytes written. build returns
 * the first length bytes, so the printer-client path yields an empty array, and the byte path of
 * any print method needs build to have allocated printBuffer first.
 */
package app.printer

import android.graphics.Bitmap
import android.graphics.Color
import app.printer.ipc.PrinterClient
import app.setup.AppInitializer
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import model.BookInfo
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentModeType
import my.com.elnefen.mpos.common.Enums
import my.com.elnefen.mpos.common.Enums.AppFeature
import my.com.elnefen.mpos.model.vo.SettlementReceiptDetailVO
import my.com.elnefen.mpos.model.vo.TransactionVO

// Prints receipts, either through the Centerm printer client or as raw printer commands.
class ReceiptPrinter {
    // Raw ESC/POS command bytes
    /**
     * Raw command sequences written through appendBytes. An alignment command applies to every
     * later line until the next one is appended, so each switch must come before the lines it
     * governs.
     *
     * ESC a n sets justification: 0 left, 1 center, 2 right, as used by the three arrays here.
     */
    private val alignCenter = byteArrayOf(
        0x1B,
        0x61,
        0x01,
    ) // ESC a 1 - align center
    private val alignLeft = byteArrayOf(
        0x1B,
        0x61,
        0x00,
    ) // ESC a 0 - align left
    private val alignRight = byteArrayOf(
        0x1B,
        0x61,
        0x02,
    ) // ESC a 2 - align right
    private val fontNormal = byteArrayOf(
        0x1B,
        0x21,
        0x00,
    ) // Return Font to default
    /**
     * Appended before the footer in printReceipt2 and printReceipt4. It stays in force for every
     * later line until an ESC @ is sent, either by a template's own initialize() or by the one
     * build appends after the cut.
     */
    private val boldFont = byteArrayOf(
        0x1B,
        0x21,
        0x08,
    ) // ESC ! 8
    private val fontLarge = byteArrayOf(
        0x1D,
        0x21,
        0x11,
    ) // Set Font Size Double
    /**
     * Appended only by printReceipt, right after its initialize(), so its header starts at normal
     * size.
     */
    private val normalSizeCmd = byteArrayOf(
        0x1D,
        0x21,
        0x00,
    ) // GS ! 0x00 normal size
    /**
     * Appended only by build on the byte path, after the template has finished. The property
     * shares its name with the cutPaper() function, which Kotlin resolves by call syntax.
     */
    private val cutPaper =
        byteArrayOf(0x1B, 0x69) // ESC i - cut paper
    /**
     * Every byte-path template starts with this command through initialize(), and some send it
     * again mid-job. Because it resets the modes set so far, the templates re-send alignment right
     * after it.
     */
    private val initCmd = byteArrayOf(0x1B, 0x40) // ESC @
    private val lineFeed = byteArrayOf(0x0A)

    /**
     * build allocates a new buffer for each job. Because the property is lateinit, the byte path
     * of any public print method throws UninitializedPropertyAccessException on an instance that
     * never ran build.
     */
    private lateinit var printBuffer: ByteBuffer
    /**
     * Counts the bytes written since build started. appendBytes is its only writer, so it always
     * equals printBuffer.position() and marks where build cuts the result.
     */
    private var length: Int = 0

    /**
     * Runs one whole print job and returns the command bytes produced on the byte path. The order
     * is: logo, the template picked by paymentMode, then the ending step for the active path. The
     * three lists are passed through only to the templates that read them.
     */
    private fun build(
        paymentMode: PaymentMode,
        printerReceiptVO: BookInfo,
        settlementDetails: List<SettlementReceiptDetailVO>,
        transactions: List<TransactionVO>,
    ): ByteArray {
        // The capacity is fixed at 25000 bytes. If a job writes more, ByteBuffer.put throws
        // BufferOverflowException and it propagates out of build. Bitmaps fill it fastest: a
        // 384-pixel-wide, 200-row logo alone takes 48 × 200 = 9600 data bytes plus an 8-byte
        // header.
        printBuffer = ByteBuffer.allocate(25000)
        length = 0

        // A local alias for the AppInitializer object. Its printer is nullable, so when no client
        // is available every ?. call below is skipped and nothing prints on that path.
        val appInitializer = AppInitializer
        // With the Centerm printer feature supported, the logo goes straight to the device.
        // Otherwise its bytes are written into this buffer.
        if (AppFeature.CentermPrinter.isSupported()) {
            appInitializer.printer?.setAlignment(PrinterClient.Alignment.CENTER)
            appInitializer.printer?.printBitmap(printerReceiptVO.imgLogo, null)
        } else {
            printBitmap(printerReceiptVO.imgLogo)
        }

        // Exactly one branch runs. A PaymentMode not listed here falls into else and adds nothing,
        // so the job holds only the logo and the ending step. SettlementDetail is the only mode
        // that uses transactions; QRReport, Settlement and HLBSettlementReport also read
        // settlementDetails.
        when (paymentMode) {
            PaymentMode.HLBCard -> {
                printReceipt2(printerReceiptVO)
            }

            PaymentMode.HLBQR -> {
                printReceipt3(printerReceiptVO)
            }

            PaymentMode.MPOS -> {
                printReceipt4(printerReceiptVO)
            }

            PaymentMode.QRReport -> {
                printQrReport(printerReceiptVO, settlementDetails)
            }

            PaymentMode.QR -> {
                printReceipt5(printerReceiptVO)
            }

            PaymentMode.SettlementDetail -> {
                printDetailReport(printerReceiptVO, settlementDetails, transactions)
            }

            PaymentMode.Settlement -> {
                printSettlementReport2(printerReceiptVO, settlementDetails)
            }

            PaymentMode.HLBSettlementReport -> {
                printSettlementReport(printerReceiptVO, settlementDetails)
            }

            PaymentMode.DEFAULT -> {
                printReceipt(printerReceiptVO)
            }
            else -> { }
        }


        // The ending follows the same feature check as the logo. The client path feeds two lines;
        // the byte path appends the cut and then ESC @, so the device goes back to default modes
        // after the paper is cut.
        if (AppFeature.CentermPrinter.isSupported()) {
            appInitializer.printer?.feedPaper(2, null)
        } else {
            cutPaper() // ESC i
            initialize() // Set back to default settings
        }

        // copyOf keeps only the first length bytes and drops the unused tail of the 25000-byte
        // backing array. On the client path no template appends anything, so the result is an
        // empty array.
        val data = printBuffer.array().copyOf(length)
        // clear() resets position and limit, and length is zeroed with it, so the two stay equal.
        // The array copied above does not change.
        printBuffer.clear()
        length = 0

        return data
    }

    private fun initialize() = appendBytes(initCmd)

    private fun feedLine() = appendBytes(lineFeed)

    private fun cutPaper() = appendBytes(cutPaper)

    @Synchronized
    private fun appendBytes(bytes: ByteArray) {
        printBuffer.put(bytes)
        length += bytes.size
    }

    companion object {
        /**
         * Passes an empty transaction list. With the SettlementDetail mode, the detail section
         * then prints its column headers and no rows, skips the closing rule and goes straight to
         * the settlement summary.
         */
        fun buildSettlementReceipt(
            templateType: PaymentMode,
            printerReceiptVO: BookInfo,
            settlementDetailList: List<SettlementReceiptDetailVO>
        ): ByteArray {
            // A new instance per call keeps printBuffer and length private to this job, so
            // separate calls never mix their bytes.
            val builder = ReceiptPrinter()
            return builder.build(templateType, printerReceiptVO, settlementDetailList,
                emptyList()
            )
        }

        /**
         * Same as buildSettlementReceipt but forwards transactionList. Only the SettlementDetail
         * template prints it: one block per transaction, in list order.
         */
        fun buildSettlementReceiptWithTransactions(
            templateType: PaymentMode,
            printerReceiptVO: BookInfo,
            settlementDetailList: List<SettlementReceiptDetailVO>,
            transactionList: List<TransactionVO>
        ): ByteArray {
            val builder = ReceiptPrinter()

            return builder.build(templateType, printerReceiptVO, settlementDetailList, transactionList)
        }
    }

    // Convert Bitmap to Monochrome (1-bit per pixel) and print it
    fun printBitmap(bitmap: Bitmap) {
        val width = bitmap.width
        val height = bitmap.height

        // Rounds the pixel width up to whole bytes. A width of 384 gives 383 / 8 + 1 = 48, and a
        // width of 10 gives 9 / 8 + 1 = 2, whose 6 spare bits stay 0. Integer division truncates
        // toward zero, so a width of 0 still gives 1.
        val bytesPerRow = (width - 1) / 8 + 1
        // One bit per pixel, row after row. A new ByteArray is all zeros, so every pixel starts
        // out white and only black pixels need a bit set.
        val imageBytes = ByteArray(bytesPerRow * height)

        val pixels = IntArray(width * height)
        // getPixels fills the array with ARGB ints, row by row, with a stride of width, so pixel
        // (x, y) sits at index y * width + x.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        for (y in 0 until height) {
            for (x in 0 until width) {
                val pixel = pixels[y * width + x]
                val alpha = Color.alpha(pixel)
                // Takes a weighted sum of red, green and blue, then blends it over white by alpha.
                // Alpha 255 keeps the weighted value and alpha 0 gives 255. Example: opaque pure
                // red gives 0.299 × 255 ≈ 76 and prints black; a fully transparent pixel gives 255
                // and prints white.
                val gray = ((0.299 * Color.red(pixel) + 0.587 * Color.green(pixel) + 0.114 * Color.blue(pixel)) * alpha / 255 + (255 - alpha)).toInt()
                // Adds the row offset to the byte within the row. For x = 9 in row 2 with 48 bytes
                // per row, that is 2 × 48 + 9 / 8 = 97.
                val byteIndex = y * bytesPerRow + (x / 8)
                // Gray values 0 to 127 set the bit. The shift 7 - x % 8 puts the leftmost pixel of
                // each group of eight in the most significant bit, so x = 0 sets 0x80 and x = 9
                // sets 0x40 in its byte.
                if (gray <= 127) { // Black
                    imageBytes[byteIndex] = (imageBytes[byteIndex].toInt() or (1 shl (7 - (x % 8)))).toByte()
                } else { // White
                    // OR-ing zero leaves the byte unchanged, so a white pixel keeps the 0 the
                    // array started with.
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

        // The width field is in bytes, not pixels, and both sizes go low byte first. For 48 bytes
        // per row and 300 rows, the header carries 48, 0 and then 300 % 256 = 44, 300 / 256 = 1.
        // Exactly bytesPerRow × height data bytes must follow the header.
        appendBytes(printCommand)
        appendBytes(imageBytes)

        // Feed line after printing image
        feedLine()
    }

    // Print text with newline
    fun printLine(text: ByteArray) {
        // This local buffer is separate from printBuffer. "\n" is one byte in UTF-8, hence
        // text.size + 1.
        val buffer = ByteBuffer.allocate(text.size + 1) // Add space for newline
        // The caller passes bytes it has already encoded. The newline it adds is the same 0x0A
        // byte as lineFeed, so printLine on an empty array gives a blank line.
        buffer.put(text)
        buffer.put("\n".toByteArray(StandardCharsets.UTF_8))
        appendBytes(buffer.array())
    }

    /**
     * Prints the receipt for PaymentMode.DEFAULT, with the same fields in the same order on both
     * paths. When applicationIdentifier equals the FassBayar value, it leaves out TXN ID, ENT
     * TYPE, TVR and the TRAN CERT / APP NAME / APP ID block. A null field prints as the text
     * "null", because both string concatenation and %s render null that way.
     */
    fun printReceipt(receipt: BookInfo) {

        if(Enums.AppFeature.CentermPrinter.isSupported()) {
            val instance = AppInitializer
            val printerLib = instance.printer
            // Sets density 19 before anything prints. The other client templates set the same
            // value; printReceipt5 writes it as 0x13, which is also 19.
            printerLib?.setDensity(19)
            printerLib?.setAlignment(PrinterClient.Alignment.CENTER)
            // build has already printed imgLogo. This adds shopLogo when it is present, with a
            // feed before it and, except for the FassBayar identifier, a feed after it.
            if (receipt.shopLogo != null) {
                printerLib?.feedPaper(1, null)
                printerLib?.printBitmap(receipt.shopLogo, null)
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
            // The key/value block prints left-aligned. The client keeps each alignment until the
            // next setAlignment call, so the block after it switches back to center on its own.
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
            // endDate is read into a local so the null check smart-casts it. An empty value or the
            // placeholder "-" gives a one-line feed instead of the TSI line, so the receipt takes
            // the same number of lines either way.
            if (endDate != null && endDate.isNotEmpty() && receipt.endDate != "-") {
                printerLib?.printText("TSI      : " + receipt.endDate, null)
            } else {
                printerLib?.feedPaper(1, null)
            }

            if (instance.configuration2.applicationIdentifier != Enums.ApplicationIdentifier.FassBayar.value) {
                // A null stock is replaced by a blank feed rather than dropped, which keeps the
                // spacing the same as when TRAN CERT prints.
                if (receipt.stock != null) {
                    printerLib?.printText("TRAN CERT : " + receipt.stock, null)
                } else {
                    printerLib?.feedPaper(1, null)
                }
                printerLib?.printText("APP NAME  : " + receipt.location, null)
                printerLib?.printText("APP ID    : " + receipt.warranty, null)
                printerLib?.feedPaper(1, null)
            }

            // Each line here prints only for a non-empty value. The Original, Discounted, TOTAL
            // and cash-out lines all put updatedDate before their value, separated by one space.
            val reference = receipt.reference
            if (reference != null && reference.isNotEmpty()) {
                printerLib?.printText("Original        : " + receipt.updatedDate + " " + receipt.reference, null)
            }
            val comment = receipt.comment
            if (comment != null && comment.isNotEmpty()) {
                printerLib?.printText("Discounted      : " + receipt.updatedDate + " " + receipt.comment, null)
            }
            printerLib?.printText("TOTAL           : " + receipt.updatedDate + " " + receipt.color, null)
            val summary = receipt.summary
            if (summary != null && summary.isNotEmpty()) {
                printerLib?.printText("CASH OUT AMOUNT : " + receipt.updatedDate + " " + receipt.summary, null)
                printerLib?.printText("CASH OUT FEE    : " + receipt.updatedDate + " " + receipt.label, null)
            }
            printerLib?.feedPaper(1, null)
            printerLib?.setAlignment(PrinterClient.Alignment.CENTER)
            // The signature block prints only when notes equals "01" exactly; == is null-safe, so
            // a null notes skips it. Inside the block the bitmap is optional, but the dashed
            // signature line always prints.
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

            // The byte path starts by resetting modes with ESC @, then sets normal size and center
            // alignment before the header lines.
            initialize()
            appendBytes(normalSizeCmd)
            appendBytes(alignCenter)
            if (receipt.shopLogo != null) {
                feedLine()
                printBitmap(receipt.shopLogo)
                feedLine()
            }
            // Every line goes through printLine with explicit UTF-8. Format widths count
            // characters, so a multi-byte character takes more bytes than the columns it fills.
            printLine(receipt.shopName.toByteArray(StandardCharsets.UTF_8))
            printLine(receipt.shopAddress.toByteArray(StandardCharsets.UTF_8))
            if (receipt.year != null) {
                printLine(String.format("Co No: %s", receipt.year).toByteArray(StandardCharsets.UTF_8))
            }
            if (receipt.contactNo != null) {
                printLine(receipt.contactNo.toByteArray(StandardCharsets.UTF_8))
            }
            if (receipt.format != null) {
                printLine(String.format("Counter No: %s", receipt.format).toByteArray(StandardCharsets.UTF_8))
            }
            // Alignment commands stay in force until the next one is appended. This left switch
            // covers all lines up to the transaction-type block at the next alignCenter.
            appendBytes(alignLeft)

            printLine(String.format("DATE   : %s", receipt.title).toByteArray(StandardCharsets.UTF_8))
            printLine(String.format("TIME   : %s", receipt.brand).toByteArray(StandardCharsets.UTF_8))
            printLine(String.format("BTH NO : %s", receipt.currency).toByteArray(StandardCharsets.UTF_8))
            printLine(String.format("INV NO : %s", receipt.category).toByteArray(StandardCharsets.UTF_8))
            printLine(String.format("MID    : %s", receipt.condition).toByteArray(StandardCharsets.UTF_8))
            printLine(String.format("TID    : %s", receipt.publisher).toByteArray(StandardCharsets.UTF_8))
            if (AppInitializer.configuration2.applicationIdentifier != Enums.ApplicationIdentifier.FassBayar.value) {
                printLine(String.format("TXN ID : %s", receipt.description).toByteArray(StandardCharsets.UTF_8))
            }
            feedLine()
            appendBytes(alignCenter)

            printLine(receipt.transactionType.toByteArray(StandardCharsets.UTF_8))
            printLine(receipt.maskedPAN.toByteArray(StandardCharsets.UTF_8))
            appendBytes(alignLeft)


            if (AppInitializer.configuration2.applicationIdentifier != Enums.ApplicationIdentifier.FassBayar.value) {
                printLine(String.format("ENT TYPE  : %s", receipt.price).toByteArray(StandardCharsets.UTF_8))
            }
            printLine(String.format("CARD TYPE : %s", receipt.createdDate).toByteArray(StandardCharsets.UTF_8))
            printLine(String.format("APPR CODE : %s", receipt.origin).toByteArray(StandardCharsets.UTF_8))
            printLine(String.format("RREF NO   : %s", receipt.reviews).toByteArray(StandardCharsets.UTF_8))
            if (AppInitializer.configuration2.applicationIdentifier != Enums.ApplicationIdentifier.FassBayar.value) {
                printLine(String.format("TVR       : %s", receipt.shipping).toByteArray(StandardCharsets.UTF_8))
            }
            // Always writes a line. It is the TSI text when endDate is non-empty and not "-";
            // otherwise it is an empty string, which printLine turns into a bare newline, matching
            // the client path's feedPaper(1).
            printLine((if (receipt.endDate != null && receipt.endDate.length != 0 && receipt.endDate != "-") String.format("TSI      : %s", receipt.endDate) else "").toByteArray(StandardCharsets.UTF_8))
            if (AppInitializer.configuration2.applicationIdentifier != Enums.ApplicationIdentifier.FassBayar.value) {
                if (receipt.stock != null) {
                    printLine(String.format("TRAN CERT : %s", receipt.stock).toByteArray(StandardCharsets.UTF_8))
                } else {
                    // String.format("") returns an empty string, so this is a blank line, matching
                    // the client path's feed when stock is null.
                    printLine(String.format("").toByteArray(StandardCharsets.UTF_8))
                }
                printLine(String.format("APP NAME  : %s", receipt.location).toByteArray(StandardCharsets.UTF_8))
                printLine(String.format("APP ID    : %s", receipt.warranty).toByteArray(StandardCharsets.UTF_8))
            }
            // On this path the feed runs for every application identifier; on the client path the
            // matching feed sits inside the identifier check.
            feedLine()

            if (receipt.reference != null && receipt.reference.length != 0) {
                printLine(String.format("Original        : %s %s", receipt.updatedDate, receipt.reference).toByteArray(StandardCharsets.UTF_8))
            }
            if (receipt.comment != null && receipt.comment.length != 0) {
                printLine(String.format("Discounted      : %s %s", receipt.updatedDate, receipt.comment).toByteArray(StandardCharsets.UTF_8))
            }
            // TOTAL always prints, even when the optional lines above it are skipped.
            printLine(String.format("TOTAL           : %s %s", receipt.updatedDate, receipt.color).toByteArray(StandardCharsets.UTF_8))
            if (receipt.summary != null && receipt.summary.length != 0) {
                printLine(String.format("CASH OUT AMOUNT : %s %s", receipt.updatedDate, receipt.summary).toByteArray(StandardCharsets.UTF_8))
                printLine(String.format("CASH OUT FEE    : %s %s", receipt.updatedDate, receipt.label).toByteArray(StandardCharsets.UTF_8))
            }
            feedLine()
            appendBytes(alignCenter)
            // Same rule as the client path: the block needs notes == "01", printBitmap runs only
            // when imgSignature is non-null, and the dashed line always prints inside the block.
            if (receipt.notes == "01") {
                if (receipt.imgSignature != null) printBitmap(receipt.imgSignature)
                printLine("_ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ ".toByteArray(StandardCharsets.UTF_8))
            }

            printLine(receipt.cvmLabel.toByteArray(StandardCharsets.UTF_8))
            feedLine()
            printLine(receipt.cardholderName.toByteArray(StandardCharsets.UTF_8))
            feedLine()
            // The footer labels are unconditional and separated by feeds; the version line ends
            // the template, and build then appends the cut.
            printLine(receipt.disclaimerLabel.toByteArray(StandardCharsets.UTF_8))
            feedLine()
            printLine(receipt.receiptCopyLabel.toByteArray(StandardCharsets.UTF_8))
            printLine(String.format("VERSION : %s", receipt.language).toByteArray(StandardCharsets.UTF_8))
            feedLine()
        }
    }

  /**
   * Prints the receipt for PaymentMode.HLBCard. The client branch ends with return instead of an
   * else. Layouts differ by path: the client pads Date/Time and Amount to 34 columns, while the
   * byte path pads Amount to 32 and puts APPR CODE and TRACE on one line.
   */
  fun printReceipt2(printerReceiptVO: BookInfo) {
    // Devices with a Centerm printer print through its own client
    if (Enums.AppFeature.CentermPrinter.isSupported()) {
      val centermPrinter = AppInitializer.printer
      centermPrinter?.apply {
        setDensity(19)
        setAlignment(PrinterClient.Alignment.CENTER)
        // One extra feed comes before the header when createdDate equals the literal tested here.
        // The byte path applies the same test.
        if (printerReceiptVO.createdDate == "JCB") {
          feedPaper(1, null)
        }
        printText(printerReceiptVO.shopName, null)
        printText(printerReceiptVO.shopAddress, null)
        setAlignment(PrinterClient.Alignment.LEFT)
        // "Date/Time: " is 11 characters, plus one space and a 22-wide field, so the line is 34
        // columns. The joined title and brand are right-aligned: a 17-character value gets 5
        // leading spaces.
        val receipt = String.format(
          "%s %22s",
          "Date/Time: ",
          "${printerReceiptVO.title} ${printerReceiptVO.brand}"
        )
        printText(receipt, null)
    printText("MID: ${printerReceiptVO.condition}", null)
        printText("TID: ${printerReceiptVO.material}", null)
        printText("BTH NO: ${printerReceiptVO.currency}", null)
        printText("INV NO: ${printerReceiptVO.rating}", null)
        setAlignment(PrinterClient.Alignment.CENTER)
        feedPaper(1, null)
        printText(printerReceiptVO.transactionType, null)
        feedPaper(1, null)
        setAlignment(PrinterClient.Alignment.LEFT)
        printText(printerReceiptVO.maskedPAN, null)
        printText("ENT TYPE: ${printerReceiptVO.entryType}", null)
        printText("APPR CODE: ${printerReceiptVO.origin}", null)
        printText("TRACE: ${printerReceiptVO.category}", null)
        printText("RREF NO: ${printerReceiptVO.reviews}", null)
        printText("APP CRYPT: ${printerReceiptVO.stock}", null)
        printText("TVR VALUE: ${printerReceiptVO.shipping}", null)
        printText("APPL NAME: ${printerReceiptVO.location}", null)
        printText("AID: ${printerReceiptVO.warranty}", null)
        printText("SALES DESCRIPTION: ${printerReceiptVO.seller}", null)
        feedPaper(1, null)
        // "Amount:" is 7 characters, plus one space and a 26-wide field, giving 34 columns with
        // color right-aligned at the edge.
        val total = String.format("%s %26s", "Amount:", printerReceiptVO.color)
        printText(total, null)
        feedPaper(1, null)
        // The installment lines print unless code is exactly "-". A null code also prints them,
        // because null != "-" is true. INSTALLMENT AMT. prints the same color value as the Amount
        // line.
        if (printerReceiptVO.code != "-") {
          printText("TENURE: ${printerReceiptVO.code}", null)
          printText("INSTALLMENT AMT.: ${printerReceiptVO.color}", null)
          printText("MONTHLY: ${printerReceiptVO.monthlyPayment}", null)
          printText("FINAL PAYMENT: ${printerReceiptVO.region}", null)
          feedPaper(1, null)
        }

        setAlignment(PrinterClient.Alignment.CENTER)
        if (printerReceiptVO.notes == "01") {
          printerReceiptVO.imgSignature?.let { printBitmap(it, null) }
          printText("________________________________", null)
        }
        feedPaper(1, null)

        printText(printerReceiptVO.cvmLabel, null)
        feedPaper(1, null)

        // The footer prints after density drops to 13 and setPrintEnabled(true) is called. This
        // template does not restore density 19, so the footer calls and build's final feed run at
        // 13.
        setAlignment(PrinterClient.Alignment.CENTER)
        setDensity(13)
        setPrintEnabled(true)
        printText(printerReceiptVO.disclaimerLabel, null)
        printText(printerReceiptVO.receiptCopyLabel, null)

        setAlignment(PrinterClient.Alignment.CENTER)
        printText("v${printerReceiptVO.language}", null)
        feedPaper(1, null)
      }
      // Returning here means the byte path below runs only when the feature is unsupported.
      return
    }

    initialize()
    appendBytes(alignCenter)
    if (printerReceiptVO.createdDate == "JCB") {
      feedLine()
    }
    printLine(printerReceiptVO.shopName.toByteArray())
    printLine(printerReceiptVO.shopAddress.toByteArray())
    feedLine()
    appendBytes(alignLeft)
    // The byte layout drops the padding of the client version, so the value follows "Date/Time:"
    // with no space.
    val receipt = String.format(
      "Date/Time:%s",
      "${printerReceiptVO.title} ${printerReceiptVO.brand}"
    )
    printLine(receipt.toByteArray())
    printLine(String.format("%s%s", "MID: ", printerReceiptVO.condition).toByteArray())
    printLine(String.format("%s%s", "TID: ", printerReceiptVO.material).toByteArray())
    printLine(String.format("%s%s", "BTH NO: ", printerReceiptVO.currency).toByteArray())
    printLine(String.format("%s%s", "INV NO: ", printerReceiptVO.rating).toByteArray())
    feedLine()
    appendBytes(alignCenter)
    printLine(printerReceiptVO.transactionType.toByteArray())
    feedLine()
    appendBytes(alignLeft)
    printLine(printerReceiptVO.maskedPAN.toByteArray())
    printLine(String.format("%s%s", "ENT TYPE: ", printerReceiptVO.entryType).toByteArray())
    // %-19s left-justifies the APPR CODE part in 19 columns. "APPR CODE: 123456" is 17 characters
    // and gets 2 trailing spaces before "TRACE: ...". A part longer than 19 is not cut, and the
    // two run together.
    printLine(
      String.format("%-19s%s", String.format("APPR CODE: %s", printerReceiptVO.origin),
        String.format("TRACE: %s", printerReceiptVO.category)
      ).toByteArray()
    )
    printLine(String.format("%s%s", "RREF NO: ", printerReceiptVO.reviews).toByteArray())
    printLine(String.format("%s%s", "APP CRYPT: ", printerReceiptVO.stock).toByteArray())
    printLine(String.format("%s%s", "TVR VALUE: ", printerReceiptVO.shipping).toByteArray())
    printLine(String.format("%s%s", "APPL NAME: ", printerReceiptVO.location).toByteArray())
    printLine(String.format("%s%s", "AID: ", printerReceiptVO.warranty).toByteArray())
    printLine(String.format("%s%s", "SALES DESCRIPTION: ", printerReceiptVO.seller).toByteArray())
    feedLine()
    // "Amount:" (7 characters) plus a 25-wide field gives 32 columns. Across the templates,
    // byte-path widths are one smaller than the client widths, so lines end at column 32 instead
    // of 34.
    printLine(String.format("%s%25s", "Amount:", printerReceiptVO.color).toByteArray())
    feedLine()

    // Same gate as the client path: only the exact value "-" suppresses the installment block.
    if (printerReceiptVO.code != "-") {
      printLine(String.format("%s%s", "TENURE: ", printerReceiptVO.code).toByteArray())

      printLine(
        String.format(
          "%s%s",
          "INSTALLMENT AMT.: ",
          printerReceiptVO.color
        ).toByteArray()
      )

      printLine(String.format("%s%s", "MONTHLY: ", printerReceiptVO.monthlyPayment).toByteArray())

      printLine(String.format("%s%s", "FINAL PAYMENT: ", printerReceiptVO.region).toByteArray())

      feedLine()
    }

    appendBytes(alignCenter)
    if (printerReceiptVO.notes == "01") {
      printerReceiptVO.imgSignature?.let {
        printBitmap(it)
      }
      printLine("________________________________".toByteArray())
    }
    feedLine()

    printLine(printerReceiptVO.cvmLabel.toByteArray())
    feedLine()

    // Bold stays on for the disclaimer, copy label and version lines. The ESC @ that build appends
    // after the cut turns it off.
    appendBytes(boldFont)

    printLine(printerReceiptVO.disclaimerLabel.toByteArray())
    feedLine()
    printLine(printerReceiptVO.receiptCopyLabel.toByteArray())
    feedLine()
    printLine(String.format("v%s", printerReceiptVO.language).toByteArray())
    feedLine()

  }

  /**
   * Print complete receipt
   */
  fun printReceipt3(receipt: BookInfo) {

    // Prints the receipt for PaymentMode.HLBQR. The header comes from getSubtitle and getMaterial,
    // TID from getTerminalId and INV NO from getEdition. The notes == "01" block prints
    // getCodeImage above the underline, not imgSignature.
    if(AppFeature.CentermPrinter.isSupported()){
    val printer = AppInitializer.printer
    printer?.setDensity(19)

    // Header
    printer?.setAlignment(PrinterClient.Alignment.CENTER)
    printer?.printText(receipt.getSubtitle(),null)
    printer?.printText(receipt.getMaterial(),null)

    // Info
    printer?.setAlignment(PrinterClient.Alignment.LEFT)

    // "Date/Time: " (11) plus one space and a 22-wide field gives 34 columns, the same layout as
    // printReceipt2.
    printer?.printText(String.format("%s %22s", "Date/Time: ", receipt.getTitle() + " " + receipt.getBrand()), null)

    printer?.printText("MID: " +receipt.getCondition(),null)
    printer?.printText("TID: " +receipt.getTerminalId(),null)
    printer?.printText("BTH NO: " +receipt.getCurrency(),null)
    printer?.printText("INV NO: " +receipt.getEdition(),null)

    // Center
    printer?.setAlignment(PrinterClient.Alignment.CENTER)

    printer?.feedPaper(1,null)
    // The QR value prints centered with the prefix "QR ", between two one-line feeds.
    printer?.printText("QR " +receipt.getQrCode(),null)

    printer?.feedPaper(1,null)

    // Left
    printer?.setAlignment(PrinterClient.Alignment.LEFT)
    printer?.printText(receipt.getCreatedDate(),null)

    printer?.printText("ENT TYPE: " +receipt.getPrice(),null)
    printer?.printText("TRACE: " +receipt.getCategory(),null)
    printer?.printText("RREF NO: " +receipt.getReviews(),null)
    printer?.printText("PAYNET ID: " +receipt.getDescription(),null)
    printer?.printText("SALES DESCRIPTION: " +receipt.getSeller(),null)
    printer?.feedPaper(1,null)
    // 7 + 1 + 26 = 34 columns, with color right-aligned.
    printer?.printText(String.format("%s %26s", "Amount:", receipt.getColor()),null)

    // Center
    printer?.feedPaper(1,null)
    printer?.setAlignment(PrinterClient.Alignment.CENTER)
    // notes must equal "01" exactly. The underline prints inside the block even when getCodeImage
    // is null.
    if(receipt.getNotes() == "01"){
    if (receipt.getCodeImage() != null) {
      printer?.printBitmap(receipt.getCodeImage(), null)
    }
    printer?.printText("________________________________",null)
    }

    // Center
    printer?.feedPaper(1,null)
    // The footer prints getGenre, the copy label and the version, each followed by a feed.
    printer?.printText(receipt.getGenre(),null)
    printer?.feedPaper(1,null)
    printer?.printText(receipt.getReceiptCopyLabel(),null)
    printer?.feedPaper(1,null)
    printer?.printText("v" + receipt.getLanguage(),null)
    printer?.feedPaper(1,null)

    }else{

      // Header
      initialize()

      // Center
      appendBytes(alignCenter)
      printLine(receipt.getSubtitle().toByteArray())
      printLine(receipt.getMaterial().toByteArray())
      feedLine()

      // Info
      appendBytes(alignLeft)
      // The byte path puts the value straight after "Date/Time:" with no padding.
      printLine(String.format("Date/Time:%s", receipt.getTitle() + " " + receipt.getBrand()).toByteArray())
      printLine(String.format("%s%s","MID: ", receipt.getCondition()).toByteArray())
      printLine(String.format("%s%s","TID: ", receipt.getTerminalId()).toByteArray())
      printLine(String.format("%s%s","BTH NO: ", receipt.getCurrency()).toByteArray())
      printLine(String.format("%s%s","INV NO: ", receipt.getEdition()).toByteArray())
      feedLine()

      // Center
      appendBytes(alignCenter)
      // The value is built by concatenation and then passed to String.format as the format string
      // itself.
      printLine(String.format("QR " + receipt.getQrCode()).toByteArray())

      feedLine()

      // Left
      appendBytes(alignLeft)
      printLine(receipt.getCreatedDate().toByteArray())
      printLine(String.format("%s%s","ENT TYPE: ", receipt.getPrice()).toByteArray())
      printLine(String.format("%s%s","TRACE: ", receipt.getCategory()).toByteArray())
      printLine(String.format("%s%s","RREF NO: ", receipt.getReviews()).toByteArray())
      printLine(String.format("%s%s","PAYNET ID: ", receipt.getDescription()).toByteArray())
      printLine(String.format("%s%s","SALES DESCRIPTION: ", receipt.getSeller()).toByteArray())
      feedLine()

      // 7 + 25 = 32 columns for the byte layout.
      printLine(String.format("%s%25s", "Amount:", receipt.getColor()).toByteArray())
      feedLine()

      // Center
      appendBytes(alignCenter)
      if(receipt.getNotes() == "01"){
        if (receipt.getCodeImage() != null) {
          // The outer null check and the ?.let both guard the same getter, so printBitmap runs
          // only for a non-null image.
          receipt.getCodeImage()?.let { printBitmap(it) }
        }
        printLine("________________________________".toByteArray())
      }
      feedLine()

      printLine(receipt.getGenre().toByteArray())
      feedLine()

      printLine(receipt.getReceiptCopyLabel().toByteArray())
      feedLine()

      // The byte path ends on the version line with no trailing feed; build's cut comes next.
      printLine(String.format("v%s", receipt.getLanguage()).toByteArray())

    }
  }

    /**
     * Prints the receipt for PaymentMode.MPOS. Each key/value line is a 9-character label followed
     * by a right-aligned value. On the client that is "%s %24s", giving 9 + 1 + 24 = 34 columns;
     * on the byte path it is "%s%23s", giving 9 + 23 = 32.
     */
    fun printReceipt4(receipt: BookInfo) {
        if (AppFeature.CentermPrinter.isSupported()) {
            val printer = AppInitializer.printer
            printer?.setDensity(19)
            printer?.setAlignment(PrinterClient.Alignment.CENTER)
            printer?.printText(receipt.shopName, null)
            printer?.printText(receipt.shopAddress, null)
            printer?.feedPaper(1, null)
            printer?.setAlignment(PrinterClient.Alignment.CENTER)
            printer?.printText(receipt.transactionType, null)
            printer?.feedPaper(1, null)
            printer?.setAlignment(PrinterClient.Alignment.LEFT)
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
            // TC prints only when stock is non-null; unlike printReceipt, no blank feed replaces
            // it.
            if (receipt.stock != null) {
                printer?.printText(String.format(
                    "%s %24s", "TC       ", receipt.stock
                ), null)
            }
            // TSI prints only for a non-null, non-empty endDate other than "-"; otherwise the line
            // is left out.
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


            // %4.3s cuts updatedDate to 3 characters and right-aligns it in 4. "ABCD" becomes "
            // ABC", so the line is 6 + 4 + 24 = 34 columns. The byte version uses %3.3s and %23s,
            // giving 6 + 3 + 23 = 32.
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

            // notes must equal "01" exactly. The underline prints even when imgSignature is null.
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

            // The footer prints after density drops to 13 and setPrintEnabled(true) is called;
            // density 19 is not set again before the job ends.
            printer?.setDensity(13);
            printer?.setPrintEnabled(true)

            printer?.feedPaper(1, null)
            printer?.setAlignment(PrinterClient.Alignment.CENTER)
            printer?.printText(receipt.disclaimerLabel, null)
            printer?.feedPaper(1, null)
            printer?.printText(receipt.receiptCopyLabel, null)
            printer?.printText("VERSION " + receipt.language, null)
        } else {

            // ESC @ first, then center alignment for the shop header.
            initialize()
            appendBytes(alignCenter)
            printLine(receipt.shopName.toByteArray(StandardCharsets.UTF_8))
            printLine(receipt.shopAddress.toByteArray(StandardCharsets.UTF_8))
            feedLine()
            appendBytes(alignCenter)
            printLine(receipt.transactionType.toByteArray(StandardCharsets.UTF_8))
            feedLine()

            appendBytes(alignLeft)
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


            // Same layout as the client TOTAL line with one less column per field: "ABCD" prints
            // as "ABC", and an amount of up to 23 characters fills the field.
            printLine(
                String.format(
                    "%s%3.3s%23s",
                    "TOTAL ",
                    receipt.updatedDate,
                    receipt.color
                ).toByteArray(StandardCharsets.UTF_8)
            )
            feedLine()

            appendBytes(alignCenter)
            printLine(receipt.maskedPAN.toByteArray(StandardCharsets.UTF_8))
            printLine(receipt.applicationLabel.toByteArray(StandardCharsets.UTF_8))
            feedLine()

            // notes must equal "01" exactly. The dashed line prints even when there is no
            // signature bitmap.
            if (receipt.notes == "01") {
                if (receipt.imgSignature != null) {
                    val bitmap1 = receipt.imgSignature;
                    if (bitmap1 != null) {
                        printBitmap(bitmap1);
                    }
                }
                printLine("________________________________".toByteArray(StandardCharsets.UTF_8))
            }


            appendBytes(alignCenter)
            printLine(receipt.cvmLabel.toByteArray(StandardCharsets.UTF_8))
            feedLine()
            printLine(receipt.cardholderName.toByteArray(StandardCharsets.UTF_8))

            // This ESC @ clears every mode appended so far, center alignment included. That is why
            // alignCenter is appended again before the footer lines below.
            initialize()
            // This is ESC ! with bit 3 set, and it applies to every footer line that follows.
            appendBytes(boldFont)

            feedLine()
            appendBytes(alignCenter) // Center text for footer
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

    // Prints the QR settlement report, either through the Centerm printer or as raw ESC/POS bytes.
    fun printQrReport(
        info: BookInfo,
        list: List<SettlementReceiptDetailVO>
    ) {

        // Prints the report for PaymentMode.QRReport. The summary comes from info.extraDetails
        // (rank, tag, weight, note), and each element of list adds one five-line block. With an
        // empty list, only the header, totals, both separator lines and the version print.
        if (Enums.AppFeature.CentermPrinter.isSupported()) {
            val printerClient = AppInitializer.printer

            printerClient?.setDensity(19)

            printerClient?.setAlignment(PrinterClient.Alignment.CENTER)

            printerClient?.printText(info.subtitle, null)
            printerClient?.printText(info.footer, null)

            printerClient?.feedPaper(1, null)
            printerClient?.printText("QR REPORT", null)

            printerClient?.feedPaper(1, null)

            printerClient?.setAlignment(PrinterClient.Alignment.LEFT)

            // The label carries two trailing spaces and gets no width, so the value follows
            // without alignment.
            printerClient?.printText(
                String.format(
                    "%s %s",
                    "Date/Time:  ",
                    info.title + " " + info.brand
                ), null
            )
            printerClient?.printText(String.format("%s %28s", "MID:", info.condition), null)

            printerClient?.feedPaper(1, null)
            // "Total Number of QR: " (20) plus one space and a 13-wide field gives 34 columns,
            // with rank right-aligned.
            printerClient?.printText(
                String.format(
                    "%s %13s",
                    "Total Number of QR: ",
                    info.extraDetails.rank
                ), null
            )

            // The amount labels sit on their own line, and the value follows right-aligned on the
            // next. Alignment goes back to LEFT before the next count line.
            printerClient?.printText("Total QR Sales Amount (MYR): ", null)
            printerClient?.setAlignment(PrinterClient.Alignment.RIGHT)
            printerClient?.printText(info.extraDetails.tag, null)

            printerClient?.feedPaper(1, null)
            printerClient?.setAlignment(PrinterClient.Alignment.LEFT)
            // 27 + 1 + 6 = 34 columns. A weight longer than 6 characters pushes the line past that
            // width.
            printerClient?.printText(
                String.format(
                    "%s %6s",
                    "Total Voided Number of QR: ",
                    info.extraDetails.weight
                ), null
            )

            printerClient?.printText("Total Voided QR Amount (MYR): ", null)
            printerClient?.setAlignment(PrinterClient.Alignment.RIGHT)
            printerClient?.printText(info.extraDetails.note, null)

            printerClient?.feedPaper(1, null)

            // The separator prints while alignment is still RIGHT from the voided amount; LEFT is
            // set after it, before the loop.
            printerClient?.printText("--------------------------------", null)
            printerClient?.setAlignment(PrinterClient.Alignment.LEFT)


            // Each element adds a feed and five lines, and every line comes to 34 columns. For
            // example, "QR Type: " gives 9 + 1 + 24 and "QR Voided Amount: " gives 18 + 1 + 15.
            for (vo in list) {

                printerClient?.feedPaper(1, null)
                printerClient?.printText(
                    String.format(
                        "%s %24s",
                        "QR Type: ",
                        vo.transactionType
                    ), null
                )
                printerClient?.printText(
                    String.format(
                        "%s %23s",
                        "QR Count: ",
                        vo.grandTransactionCount
                    ), null
                )
                printerClient?.printText(
                    String.format(
                        "%s %25s",
                        "Amount: ",
                        vo.grandAmount
                    ), null
                )
                printerClient?.printText(
                    String.format(
                        "%s %16s",
                        "QR Voided Count: ",
                        vo.voidTransactionCount
                    ), null
                )
                printerClient?.printText(
                    String.format(
                        "%s %15s",
                        "QR Voided Amount: ",
                        vo.voidAmount
                    ), null
                )

            }

            // The closing separator and version line are centered whether or not the loop ran.
            printerClient?.setAlignment(PrinterClient.Alignment.CENTER)
            printerClient?.printText("--------------------------------", null)
            printerClient?.printText(
                "v" + info.getLanguage(),
                null
            )

            printerClient?.feedPaper(1, null)


        } else {

            // The byte path resets modes and then rebuilds the same report with widths one
            // smaller.
            initialize()

            appendBytes(alignCenter)

            printLine(info.subtitle.toByteArray(StandardCharsets.UTF_8))
            printLine(info.footer.toByteArray(StandardCharsets.UTF_8))
            feedLine()
            printLine("QR REPORT".toByteArray(StandardCharsets.UTF_8))
            feedLine()

            appendBytes(alignLeft)

            printLine(
                String.format("%s%s", "Date/Time:   ", info.title + " " + info.brand)
                    .toByteArray(StandardCharsets.UTF_8)
            )
            // "MID: " (5) plus a 27-wide field gives 32 columns.
            printLine(
                String.format(
                    "%s%27s",
                    "MID: ",
                    info.condition
                ).toByteArray(StandardCharsets.UTF_8)
            )

            feedLine()
            // 20 + 12 = 32 columns for the QR count line.
            printLine(
                String.format(
                    "%s%12s",
                    "Total Number of QR: ",
                    info.extraDetails.rank
                ).toByteArray(StandardCharsets.UTF_8)
            )
            printLine("Total QR Sales Amount (MYR): ".toByteArray(StandardCharsets.UTF_8))

            // The byte path right-aligns the total with an alignment command rather than padding.
            // The command stays active until alignLeft after the following feed.
            appendBytes(alignRight)

            printLine(info.extraDetails.tag.toByteArray(StandardCharsets.UTF_8))

            feedLine()
            appendBytes(alignLeft)

            printLine(
                String.format(
                    "%s%5s",
                    "Total Voided Number of QR: ",
                    info.extraDetails.weight
                ).toByteArray(StandardCharsets.UTF_8)
            )
            printLine("Total Voided QR Amount (MYR): ".toByteArray(StandardCharsets.UTF_8))

            appendBytes(alignRight)
            printLine(info.extraDetails.note.toByteArray(StandardCharsets.UTF_8))

            feedLine()
            printLine("--------------------------------".toByteArray(StandardCharsets.UTF_8))
            appendBytes(alignLeft)

            // Each element adds a feed and five lines of 32 columns, for example 9 + 23 for "QR
            // Type: " and 18 + 14 for "QR Voided Amount: ".
            for (vo in list) {

                feedLine()
                printLine(
                    String.format(
                        "%s%23s",
                        "QR Type: ",
                        vo.transactionType
                    ).toByteArray(StandardCharsets.UTF_8)
                )
                printLine(
                    String.format(
                        "%s%22s",
                        "QR Count: ",
                        vo.grandTransactionCount
                    ).toByteArray(StandardCharsets.UTF_8)
                )
                printLine(
                    String.format(
                        "%s%24s",
                        "Amount: ",
                        vo.grandAmount
                    ).toByteArray(StandardCharsets.UTF_8)
                )
                printLine(
                    String.format(
                        "%s%15s",
                        "QR Voided Count: ",
                        vo.voidTransactionCount
                    ).toByteArray(StandardCharsets.UTF_8)
                )
                printLine(
                    String.format(
                        "%s%14s",
                        "QR Voided Amount: ",
                        vo.voidAmount
                    ).toByteArray(StandardCharsets.UTF_8)
                )
            }

            // Center alignment covers the closing separator, the version line and the final feed.
            appendBytes(alignCenter)

            printLine("--------------------------------".toByteArray(StandardCharsets.UTF_8))
            printLine(
                String.format("v%s", info.language).toByteArray(StandardCharsets.UTF_8)
            )

            feedLine()
        }


    }

    /**
     * Prints the receipt for PaymentMode.QR. On the client path, each step is wrapped in
     * printer?.let, which behaves the same as a ?. call and is skipped when printer is null.
     * Density 0x13 equals decimal 19, the same value the other templates use.
     */
    fun printReceipt5(receipt: BookInfo) {
        if(AppFeature.CentermPrinter.isSupported()){
            val printer = AppInitializer.printer
            printer?.let {
                it.setDensity(0x13)
            }
            printer?.let {
                it.setAlignment(PrinterClient.Alignment.CENTER)
            }
            // build has already printed imgLogo; this adds shopLogo, with a feed on each side,
            // when it is non-null.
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
            // The client prints MID and TID on one line by concatenation, with no column padding.
            // The byte path pads the MID part to 19 columns.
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
            // isNullOrEmpty treats null and "" alike, so the Original line prints only for a real
            // value.
            val showOriginal = !(receipt.reference.isNullOrEmpty())
            if(showOriginal) {
                printer?.let {
                    // "Original:" (9) plus one space and a 24-wide field gives 34 columns.
                    val formattedString = "%s %24s".format("Original:", receipt.reference)

                    it.printText(formattedString, null)
                }

            }
            val showComment = !(receipt.comment.isNullOrEmpty())
            if(showComment) {
                printer?.let {
                    // "Discounted:" (11) plus one space and a 22-wide field gives 34 columns.
                    val formattedString2 = "%s %22s".format("Discounted:", receipt.comment)

                    it.printText(formattedString2, null)
                }

            }
            printer?.let {
                // 7 + 1 + 26 = 34 columns for the always-printed Amount line.
                val formattedString3= "%s %26s".format("Amount:", receipt.color)

                it.printText(formattedString3,null)
            }
            printer?.let {
                it.feedPaper(1, null)
            }
            printer?.let {
                it.setAlignment(PrinterClient.Alignment.CENTER)
            }
            // notes must equal "01" exactly. The underline prints even without a signature bitmap.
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
            appendBytes(alignCenter)
            if (receipt.shopLogo != null) {
                feedLine()
                printBitmap(receipt.shopLogo)
                feedLine()
            }
            // Charset.forName("UTF-8") gives the same encoding as StandardCharsets.UTF_8 and as
            // Kotlin's default toByteArray(), so the bytes match the other templates.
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
            // %-19s pads "MID:x" to 19 columns before one space and the TID part.
            // "MID:123456789012345" is exactly 19 characters and gets no padding, only the
            // separating space.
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
            // The QR value prints centered with the prefix "QR ", between two feeds.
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
                // 9 + 23 = 32 columns for Original, one less than the client's 34.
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
                // 11 + 21 = 32 columns for Discounted.
                printLine(
                    String.format("%s%21s", "Discounted:", receipt.comment).toByteArray(
                        Charset.forName(
                            "UTF-8"
                        )
                    )
                )
            }
            // 7 + 25 = 32 columns for Amount.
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

    /**
     * Prints the detail report, either through the Centerm printer client or as raw ESC/POS bytes.
     */
    fun printDetailReport(
        bookInfo: BookInfo,
        settlementReceiptDetails: List<SettlementReceiptDetailVO>,
        transactionVOList: List<TransactionVO>) {
        // favorite == false picks the card layout; true or null picks the QR layout, because a
        // nullable Boolean equals false only when it is false. The header labels list the lines
        // each transaction block prints, in order. After the rows, printSettlementReport2 adds the
        // settlement summary to the same output.
        if (AppFeature.CentermPrinter.isSupported()) {
            val printerClient = AppInitializer.printer
            printerClient?.setDensity(19)
            printerClient?.setAlignment(PrinterClient.Alignment.CENTER)
            printerClient?.printText("DETAIL REPORT", null)
            printerClient?.feedPaper(1, null)
            printerClient?.setAlignment(PrinterClient.Alignment.LEFT)
            printerClient?.printText("DATE/TIME", null)

            if (bookInfo.favorite == false) {
                printerClient?.printText("CARD SCHEME", null)
                // "CARD NUMBER" (11) plus one space and a 22-wide field puts "TRACE NUMBER" flush
                // at column 34.
                printerClient?.printText(
                    String.format(
                        "%s %22s",
                        "CARD NUMBER",
                        "TRACE NUMBER"
                    ), null
                )
                printerClient?.printText("TRANSACTION TYPE", null)

                // 7 + 1 + 26 = 34 columns, placing "APP.CODE" at the right edge.
                printerClient?.printText(
                    String.format("%s %26s", "AMT(RM)", "APP.CODE"), null
                )
                printerClient?.printText("________________________________", null)
                // Each transaction prints, after a feed: transactionDate, applicationLabel, the
                // masked number with invoiceNumber, the payment mode, and then the amount with the
                // approval code.
                transactionVOList.forEach { transactionVO: TransactionVO ->
                    printerClient?.feedPaper(1, null)
                    printerClient?.printText(transactionVO.transactionDate, null)
                    printerClient?.printText(
                        transactionVO.applicationLabel,
                        null
                    )
                    val cardNo = transactionVO.maskedPAN
                    val number = transactionVO.invoiceNumber
                    // The invoice number is right-aligned in 17 columns after one space. A
                    // 16-character maskedPAN gives 16 + 1 + 17 = 34 columns.
                    val line = String.format("%s %17s", cardNo, number)
                    printerClient?.printText(line, null)
                    // Prints the mode value that PaymentModeType.fromModeId looks up from
                    // paymentModeId.
                    printerClient?.printText(
                        PaymentModeType.fromModeId(transactionVO.paymentModeId)
                            .getModeValue(), null
                    )
                    // The pad width is 37 minus both lengths. For "10.00" and "123456" that is 37
                    // - 5 - 6 = 26, so the amount is padded to 26 and the line is 32 columns. The
                    // two lengths together must stay under 37, or the width is not positive and
                    // the format is rejected.
                    val max = 37
                    // amountAuthorized and approvalCode are forced non-null with !!, so a null in
                    // either throws NullPointerException and stops the job.
                    val length1 = max - transactionVO.amountAuthorized!!.length
                    val length2 = length1 - transactionVO.approvalCode!!.length
                    printerClient?.printText(
                        String.format(
                            "%-" + length2 + "s%s",
                            transactionVO.amountAuthorized,
                            transactionVO.approvalCode
                        ), null
                    )
                }
            } else {
                // The QR layout has no card number or approval code. Each row prints the date,
                // applicationLabel, the fixed text "QR Sales" and the amount, with no padding.
                printerClient?.printText("QR TYPE", null)
                printerClient?.printText("TRANSACTION TYPE", null)
                printerClient?.printText("AMT(RM)", null)
                printerClient?.printText("________________________________", null)
                transactionVOList.forEach { transactionVO: TransactionVO ->
                    printerClient?.feedPaper(1, null)
                    printerClient?.printText(transactionVO.transactionDate, null)
                    printerClient?.printText(
                        transactionVO.applicationLabel,
                        null
                    )
                    val cardNo = "QR Sales"
                    printerClient?.printText(cardNo, null)
                    printerClient?.printText(transactionVO.amountAuthorized, null)
                }
            }
            // The closing rule prints only when at least one row printed. The feed below always
            // runs.
            if (transactionVOList.isNotEmpty()) {
                printerClient?.printText("________________________________", null)
            }
            printerClient?.feedPaper(1, null)
            // The summary template makes its own setDensity and alignment calls, so nothing set
            // here carries over into it.
            printSettlementReport2(bookInfo, settlementReceiptDetails)

        } else {
            initialize()
            appendBytes(alignCenter)
            printLine(
                String.format("DETAIL REPORT").toByteArray(
                    StandardCharsets.UTF_8
                )
            )
            feedLine()
            appendBytes(alignLeft)
            printLine(String.format("DATE/TIME").toByteArray(StandardCharsets.UTF_8))
            if (bookInfo.favorite == false) {
                printLine(String.format("CARD SCHEME").toByteArray(StandardCharsets.UTF_8))
                // %S uppercases its argument, which does not change these labels because they are
                // already uppercase. The widths give 11 + 21 = 32 columns.
                printLine(
                    String.format("%S%21S", "CARD NUMBER", "TRACE NUMBER").toByteArray(
                        StandardCharsets.UTF_8
                    )
                )
                printLine(String.format("TRANSACTION TYPE").toByteArray(StandardCharsets.UTF_8))
                printLine(
                    String.format("%S%25S", "AMT(RM)", "APP.CODE").toByteArray(
                        StandardCharsets.UTF_8
                    )
                )
                printLine("________________________________".toByteArray(StandardCharsets.UTF_8))
                transactionVOList.forEach { transactionVO: TransactionVO ->
                    feedLine()
                    printLine(
                        String.format("%s", transactionVO.transactionDate).toByteArray(
                            StandardCharsets.UTF_8
                        )
                    )
                    printLine(
                        String.format(
                            "%s",
                            transactionVO.applicationLabel
                        ).toByteArray(StandardCharsets.UTF_8)
                    )
                    printLine(
                        String.format(
                            "%s%16s",
                            transactionVO.maskedPAN,
                            transactionVO.invoiceNumber
                        ).toByteArray(StandardCharsets.UTF_8)
                    )
                    printLine(
                        String.format(
                            "%s",
                            PaymentModeType.fromModeId(transactionVO.paymentModeId)
                                .getModeValue(),
                        )
                            .toByteArray(StandardCharsets.UTF_8)
                    )
                    // The byte path subtracts from 36 instead of 37. For "10.00" and "123456" the
                    // width is 25, and the line is 31 columns. The same rule holds: the width has
                    // to stay positive.
                    printLine(
                        String.format(
                            "%-" + (36 - transactionVO.amountAuthorized!!.length - transactionVO.approvalCode!!.length) + "s%s",
                            transactionVO.amountAuthorized,
                            transactionVO.approvalCode,
                        )
                            .toByteArray(StandardCharsets.UTF_8)
                    )
                }
            } else {
                printLine(String.format("QR TYPE").toByteArray(StandardCharsets.UTF_8))
                printLine(String.format("TRANSACTION TYPE").toByteArray(StandardCharsets.UTF_8))
                printLine(String.format("AMT(RM)").toByteArray(StandardCharsets.UTF_8))
                printLine("________________________________".toByteArray(StandardCharsets.UTF_8))
                transactionVOList.forEach { transactionVO: TransactionVO ->
                    feedLine()
                    printLine(
                        String.format("%s", transactionVO.transactionDate).toByteArray(
                            StandardCharsets.UTF_8
                        )
                    )
                    printLine(
                        String.format(
                            "%s",
                            transactionVO.applicationLabel
                        ).toByteArray(StandardCharsets.UTF_8)
                    )
                    // Rows on the QR layout always say "QR Sales", whatever the transaction holds.
                    printLine(String.format("%s", "QR Sales").toByteArray(StandardCharsets.UTF_8))
                    printLine(
                        String.format(
                            "%s",
                            transactionVO.amountAuthorized
                        ).toByteArray(StandardCharsets.UTF_8)
                    )
                }
            }
            if (transactionVOList.isNotEmpty()) {
                printLine("________________________________".toByteArray(StandardCharsets.UTF_8))
            }
            feedLine()
            // printSettlementReport2 starts its byte path with ESC @, which resets the modes used
            // by the detail section before the summary is appended.
            printSettlementReport2(bookInfo, settlementReceiptDetails)
        }
    }

    /**
     * Prints for PaymentMode.HLBSettlementReport, in four sections within one job. First come the
     * card totals, with one block for each detail entry that is not of the QR type literal tested
     * in the loop. Then a QR report from that QR entry, pending QR totals, and a grand-total table
     * that adds card and QR figures.
     */
    fun printSettlementReport(receipt: BookInfo, settlementReceiptDetailVOList: List<SettlementReceiptDetailVO>) {
        // ================= CENTERM =================
        if (AppFeature.CentermPrinter.isSupported()) {

            val printClient = AppInitializer.printer

            printClient?.setDensity(19)

            printClient?.setAlignment(PrinterClient.Alignment.CENTER)
            printClient?.printText(receipt.shopName, null)
            printClient?.printText(receipt.shopAddress, null)
            printClient?.printText("Settlement Report", null)
            printClient?.feedPaper(1, null)

            printClient?.setAlignment(PrinterClient.Alignment.LEFT)

            printClient?.printText(
                String.format("%s %22s", "Date/Time: ", receipt.title + " " + receipt.brand),
                null
            )

            // "Total Settled Count: " (21) plus one space and a 12-wide field gives 34 columns.
            printClient?.printText(
                String.format("%s %12s", "Total Settled Count: ", receipt.printerSettlementVO.settledCount),
                null
            )

            printClient?.printText("Total Settled Amount(MYR): ", null)

            // Unlike the other templates, the client path right-aligns these amounts by padding to
            // 34 columns, not with setAlignment(RIGHT).
            printClient?.printText(
                String.format("%34s", receipt.printerSettlementVO.totalAmount),
                null
            )

            printClient?.setAlignment(PrinterClient.Alignment.LEFT)

            printClient?.printText(
                String.format("%s %13s", "Total Voided Count: ", receipt.printerSettlementVO.voidedCount),
                null
            )

            printClient?.printText("Total Voided Amount(MYR):", null)

            printClient?.printText(
                String.format("%34s", receipt.printerSettlementVO.totalVoidedAmount),
                null
            )

            printClient?.setAlignment(PrinterClient.Alignment.CENTER)
            printClient?.printText("----------------------------------", null)

            printClient?.setAlignment(PrinterClient.Alignment.LEFT)

            // A default-constructed entry is the fallback. If no detail entry matches the QR
            // literal, the QR section prints whatever that default object holds.
            var qrReceiptDetailVO = SettlementReceiptDetailVO()

            // Entries of the QR type are held back for the QR section; if several match, the last
            // one wins. Every other entry prints its own six-line block, in list order.
            for (item in settlementReceiptDetailVOList) {
                if (item.transactionType == "DUITNOW_QR") {
                    qrReceiptDetailVO = item
                } else {
                    printClient?.printText("MID: ${item.mid} TID: ${item.tid}", null)


                    // Every line in the block comes to 34 columns, for example "Transaction Type:
                    // " 18 + 1 + 15 and "Voided Amount: " 15 + 1 + 18.
                    printClient?.printText(
                        String.format("%s %15s", "Transaction Type: ", item.transactionType),
                        null
                    )

                    printClient?.printText(
                        String.format("%s %26s", "Count: ", item.transactionCount),
                        null
                    )

                    printClient?.printText(
                        String.format("%s %25s", "Amount: ", item.amount),
                        null
                    )

                    printClient?.printText(
                        String.format("%s %19s", "Voided Count: ", item.voidTransactionCount),
                        null
                    )

                    printClient?.printText(
                        String.format("%s %18s", "Voided Amount: ", item.voidAmount),
                        null
                    )

                    printClient?.feedPaper(1, null)
                }
            }

            printClient?.setAlignment(PrinterClient.Alignment.CENTER)
            printClient?.printText("Settlement Accepted", null)
            printClient?.printText("----------------------------------", null)
            printClient?.printText("v${receipt.language}", null)

            printClient?.feedPaper(1, null)

            printClient?.setAlignment(PrinterClient.Alignment.CENTER)

            // imgLogo prints again here as the header of the QR section, after the one build
            // printed at the start.
            printClient?.printBitmap(receipt.imgLogo, null)
            printClient?.printText("QR Report", null)
            printClient?.feedPaper(1, null)

            printClient?.setAlignment(PrinterClient.Alignment.LEFT)

            printClient?.printText(
                String.format("%s %22s", "Date/Time: ", receipt.title + " " + receipt.brand),
                null
            )

            // "MID: " (5) plus one space and a 28-wide field gives 34 columns; TID uses the same
            // layout.
            printClient?.printText(
                String.format("%s %28s", "MID: ", qrReceiptDetailVO.mid),
                null
            )

            printClient?.printText(
                String.format("%s %28s", "TID: ", qrReceiptDetailVO.tid),
                null
            )

            printClient?.printText(
                String.format("%s %24s", "QR Type: ", qrReceiptDetailVO.transactionType),
                null
            )

            printClient?.feedPaper(1, null)

            printClient?.printText(
                String.format("%s %12s", "Total Settled Count: ", qrReceiptDetailVO.transactionCount),
                null
            )

            printClient?.printText("Total Settled Amount(MYR): ", null)

            printClient?.printText(
                String.format("%34s", qrReceiptDetailVO.amount),
                null
            )

            printClient?.feedPaper(1, null)

            printClient?.setAlignment(PrinterClient.Alignment.LEFT)

            // 27 + 1 + 6 = 34 columns for the voided QR count.
            printClient?.printText(
                String.format(
                    "%s %6s",
                    "Total Voided Number of QR: ",
                    qrReceiptDetailVO.voidTransactionCount
                ),
                null
            )

            printClient?.printText("Total Voided QR Amount(MYR): ", null)

            printClient?.printText(
                String.format("%34s", qrReceiptDetailVO.voidAmount),
                null
            )

            printClient?.feedPaper(1, null)

            printClient?.setAlignment(PrinterClient.Alignment.LEFT)

            // "Total Pending Number of QR: " (28) plus one space and a 5-wide field gives 34
            // columns; the pending figures come from printerSettlementVO, not from the QR entry.
            printClient?.printText(
                String.format(
                    "%s %5s",
                    "Total Pending Number of QR: ",
                    receipt.printerSettlementVO.pendingQrCount
                ),
                null
            )

            printClient?.printText("Total Pending QR Amount(MYR): ", null)

            printClient?.printText(
                String.format("%34s", receipt.printerSettlementVO.totalPendingQRAmount),
                null
            )

            printClient?.setAlignment(PrinterClient.Alignment.CENTER)
            printClient?.printText("----------------------------------", null)
            printClient?.printText("v${receipt.language}", null)

            printClient?.feedPaper(1, null)

            // Sales count is card settledCount plus settledQrCount; voidTrxCount below combines
            // the two voided counts the same way.
            val saleTrxCount =
                receipt.printerSettlementVO.settledCount + receipt.printerSettlementVO.settledQrCount

            val saleTrxTotal =
                receipt.printerSettlementVO.totalAmount.toDouble() +
                        receipt.printerSettlementVO.totalQRAmount.toDouble()

            // %.2f rounds to two decimals, so 120.75 prints as "120.75" and 0.1 + 0.2 prints as
            // "0.30". The decimal separator follows the default locale, because no Locale is
            // passed.
            val saleTrxTotalStr = String.format("%.2f", saleTrxTotal)

            val voidTrxCount =
                receipt.printerSettlementVO.voidedCount +
                        receipt.printerSettlementVO.voidedQrCount

            val voidTrxTotal =
                receipt.printerSettlementVO.totalVoidedAmount.toDouble() +
                        receipt.printerSettlementVO.totalVoidedQRAmount.toDouble()

            val voidTrxTotalStr = String.format("%.2f", voidTrxTotal)

            val pendingTrxCount = receipt.printerSettlementVO.pendingQrCount

            // The pending total is printed as stored, with no parsing or reformatting, unlike the
            // sales and void totals.
            val pendingTrxTotal = receipt.printerSettlementVO.totalPendingQRAmount

            printClient?.setAlignment(PrinterClient.Alignment.CENTER)
            printClient?.printText("Grand Total", null)

            printClient?.feedPaper(1, null)

            printClient?.setAlignment(PrinterClient.Alignment.LEFT)

            printClient?.printText(
                String.format("%s %22s", "Date/Time: ", receipt.title + " " + receipt.brand),
                null
            )

            printClient?.feedPaper(1, null)

            printClient?.setAlignment(PrinterClient.Alignment.LEFT)

            // In the header, "Trx Type" (8) plus one space and an 8-wide field puts "Count" ending
            // at column 17; one more space and a 16-wide field ends "Total(MYR)" at column 34.
            printClient?.printText(
                String.format("%s %8s %16s", "Trx Type", "Count", "Total(MYR)"),
                null
            )

            // If any count exceeds 999, the wide layout right-aligns counts at column 17, under
            // "Count": "Sales" gives 5 + 1 + 11, "Voided" 6 + 1 + 10, "Pending" 7 + 1 + 9. Totals
            // still end at column 34.
            if (saleTrxCount > 999 || voidTrxCount > 999 || pendingTrxCount > 999) {

                printClient?.printText(
                    String.format("%s %11s %16s", "Sales", saleTrxCount, saleTrxTotalStr),
                    null
                )

                printClient?.printText(
                    String.format("%s %10s %16s", "Voided", voidTrxCount, voidTrxTotalStr),
                    null
                )

                printClient?.printText(
                    String.format("%s %9s %16s", "Pending", pendingTrxCount, pendingTrxTotal),
                    null
                )

            } else {

                // With all counts at 999 or below, the counts end at column 15 (5 + 1 + 9, 6 + 1 +
                // 8, 7 + 1 + 7), and the totals, in 18-wide fields, still end at column 34.
                printClient?.printText(
                    String.format("%s %9s %18s", "Sales", saleTrxCount, saleTrxTotalStr),
                    null
                )

                printClient?.printText(
                    String.format("%s %8s %18s", "Voided", voidTrxCount, voidTrxTotalStr),
                    null
                )

                printClient?.printText(
                    String.format("%s %7s %18s", "Pending", pendingTrxCount, pendingTrxTotal),
                    null
                )
            }

            printClient?.feedPaper(1, null)

        } else {
            // ================= ESC/POS =================
            initialize()

            // The byte path prints the same four sections, with right-aligned amounts done by
            // alignRight and every padded line at 32 columns.
            appendBytes(alignCenter)
            printLine(receipt.shopName.toByteArray())
            printLine(receipt.shopAddress.toByteArray())
            feedLine()
            printLine("Settlement Report".toByteArray())
            feedLine()

            appendBytes(alignLeft)

            printLine(
                String.format("%s%s", "Date/Time:   ", receipt.title + " " + receipt.brand).toByteArray()
            )

            // 21 + 11 = 32 columns for the settled count.
            printLine(
                String.format("%s%11s", "Total Settled Count: ", receipt.printerSettlementVO.settledCount).toByteArray()
            )

            printLine("Total Settled Amount(MYR): ".toByteArray())

            // Right alignment holds for this one amount line; the feed after it still runs under
            // RIGHT, and then alignLeft goes back to labels.
            appendBytes(alignRight)
            printLine(receipt.printerSettlementVO.totalAmount.toByteArray())

            feedLine()
            appendBytes(alignLeft)

            printLine(
                String.format("%s%12s", "Total Voided Count: ", receipt.printerSettlementVO.voidedCount).toByteArray()
            )

            printLine("Total Voided Amount(MYR): ".toByteArray())

            appendBytes(alignRight)
            printLine(receipt.printerSettlementVO.totalVoidedAmount.toByteArray())

            feedLine()
            printLine("--------------------------------".toByteArray())
            feedLine()

            // The same fallback as the client path: without a matching entry, the QR section reads
            // a default-constructed object.
            var qrReceiptDetailVO = SettlementReceiptDetailVO()

            appendBytes(alignLeft)

            // Selection works as on the client path: the last entry of the QR type is kept, and
            // every other entry prints a block whose lines come to 32 columns, for example 18 + 14
            // and 15 + 17.
            for (item in settlementReceiptDetailVOList) {
                if (item.transactionType == "DUITNOW_QR") {
                    qrReceiptDetailVO = item
                } else {
                    printLine(
                        String.format("%s%s", String.format("MID:%s ", item.mid), String.format("TID:%s", item.tid))
                            .toByteArray()
                    )

                    printLine(
                        String.format("%s%14s", "Transaction Type: ", item.transactionType)
                            .toByteArray()
                    )

                    printLine(
                        String.format("%s%25s", "Count: ", item.transactionCount)
                            .toByteArray()
                    )

                    printLine(
                        String.format("%s%24s", "Amount: ", item.amount)
                            .toByteArray()
                    )

                    printLine(
                        String.format("%s%18s", "Voided Count: ", item.voidTransactionCount)
                            .toByteArray()
                    )

                    printLine(
                        String.format("%s%17s", "Voided Amount: ", item.voidAmount)
                            .toByteArray()
                    )

                    feedLine()
                }
            }

            feedLine()
            feedLine()

            appendBytes(alignCenter)
            printLine("Settlement Accepted".toByteArray())
            printLine("--------------------------------".toByteArray())
            printLine(String.format("v%s", receipt.language).toByteArray())

            feedLine()
            feedLine()

            // This ESC @ starts the QR section from default modes, and alignCenter is re-sent
            // right after it.
            initialize()

            appendBytes(alignCenter)

            // The logo bitmap goes through printBitmap as a raster image, and its bytes count
            // toward the 25000-byte buffer.
            printBitmap(receipt.imgLogo)
            feedLine()
            printLine("QR Report".toByteArray())
            feedLine()

            appendBytes(alignLeft)

            printLine(
                String.format("%s%s", "Date/Time:   ", receipt.title + " " + receipt.brand).toByteArray()
            )

            // "MID: " (5) plus a 27-wide field gives 32 columns; TID uses the same layout.
            printLine(
                String.format("%s%27s", "MID: ", qrReceiptDetailVO.mid).toByteArray()
            )

            printLine(
                String.format("%s%27s", "TID: ", qrReceiptDetailVO.tid).toByteArray()
            )

            printLine(
                String.format("%s%23s", "QR Type: ", qrReceiptDetailVO.transactionType).toByteArray()
            )

            feedLine()

            printLine(
                String.format("%s%11s", "Total Settled Count: ", qrReceiptDetailVO.transactionCount)
                    .toByteArray()
            )

            printLine("Total Settled Amount(MYR): ".toByteArray())

            appendBytes(alignRight)
            // amount is forced non-null with !!, so the entry in use must have it set; the same
            // holds for voidAmount below.
            printLine(qrReceiptDetailVO.amount!!.toByteArray())

            feedLine()

            appendBytes(alignLeft)

            printLine(
                String.format("%s%5s", "Total Voided Number of QR: ", qrReceiptDetailVO.voidTransactionCount)
                    .toByteArray()
            )

            printLine("Total Voided QR Amount(MYR): ".toByteArray())

            appendBytes(alignRight)
            printLine(qrReceiptDetailVO.voidAmount!!.toByteArray())

            feedLine()

            appendBytes(alignLeft)

            // 28 + 4 = 32 columns for the pending QR count.
            printLine(
                String.format(
                    "%s%4s",
                    "Total Pending Number of QR: ",
                    receipt.printerSettlementVO.pendingQrCount
                ).toByteArray()
            )

            printLine("Total Pending QR Amount(MYR): ".toByteArray())

            appendBytes(alignRight)
            printLine(receipt.printerSettlementVO.totalPendingQRAmount.toByteArray())

            feedLine()
            printLine("--------------------------------".toByteArray())

            appendBytes(alignCenter)
            printLine(String.format("v%s", receipt.language).toByteArray())

            feedLine()
            feedLine()

            val saleTrxCount =
                receipt.printerSettlementVO.settledCount + receipt.printerSettlementVO.settledQrCount

            val saleTrxTotal =
                receipt.printerSettlementVO.totalAmount.toDouble() +
                        receipt.printerSettlementVO.totalQRAmount.toDouble()

            val saleTrxTotalStr = String.format("%.2f", saleTrxTotal)

            val voidTrxCount =
                receipt.printerSettlementVO.voidedCount +
                        receipt.printerSettlementVO.voidedQrCount

            val voidTrxTotal =
                receipt.printerSettlementVO.totalVoidedAmount.toDouble() +
                        receipt.printerSettlementVO.totalVoidedQRAmount.toDouble()

            val voidTrxTotalStr = String.format("%.2f", voidTrxTotal)

            val pendingTrxCount = receipt.printerSettlementVO.pendingQrCount

            val pendingTrxTotal = receipt.printerSettlementVO.totalPendingQRAmount

            // ESC @ again, then alignCenter, so the grand-total section starts from default modes.
            initialize()

            appendBytes(alignCenter)
            printLine("Grand Total".toByteArray())

            feedLine()
            appendBytes(alignLeft)

            printLine(
                String.format("%s%s", "Date/Time:   ", receipt.title + " " + receipt.brand)
                    .toByteArray()
            )

            feedLine()
            appendBytes(alignLeft)

            // 8 + 1 + 8 = 17 puts "Count" ending at column 17, and 1 + 14 more ends "Total(MYR)"
            // at column 32.
            printLine(
                String.format("%s %8s %14s", "Trx Type", "Count", "Total(MYR)")
                    .toByteArray()
            )

            // This is the client test inverted: all three counts at 999 or below pick the narrow
            // layout, whose counts end at column 15 and totals at 32, for example 5 + 1 + 9 + 1 +
            // 16.
            if (saleTrxCount <= 999 && voidTrxCount <= 999 && pendingTrxCount <= 999) {

                printLine(
                    String.format(
                        "%s %9s %16s",
                        "Sales",
                        saleTrxCount,
                        saleTrxTotalStr
                    ).toByteArray()
                )

                printLine(
                    String.format(
                        "%s %8s %16s",
                        "Voided",
                        voidTrxCount,
                        voidTrxTotalStr
                    ).toByteArray()
                )

                printLine(
                    String.format(
                        "%s %7s %16s",
                        "Pending",
                        pendingTrxCount,
                        pendingTrxTotal
                    ).toByteArray()
                )

            } else {

                // Any count above 999 moves counts to end at column 17 (5 + 1 + 11), and the
                // totals shrink to 14-wide fields so the line still ends at column 32.
                printLine(
                    String.format(
                        "%s %11s %14s",
                        "Sales",
                        saleTrxCount,
                        saleTrxTotalStr
                    ).toByteArray()
                )

                printLine(
                    String.format(
                        "%s %10s %14s",
                        "Voided",
                        voidTrxCount,
                        voidTrxTotalStr
                    ).toByteArray()
                )

                printLine(
                    String.format(
                        "%s %9s %14s",
                        "Pending",
                        pendingTrxCount,
                        pendingTrxTotal
                    ).toByteArray()
                )
            }
        }
    }

    /**
     * Prints for PaymentMode.Settlement, and runs at the end of printDetailReport. favorite ==
     * false prints the card totals (settledCount, totalAmount, voidedCount, totalVoidedAmount);
     * true or null prints their QR counterparts. Every entry in settlementDetailsList prints
     * grandTransactionCount and grandAmount; only its type label depends on favorite.
     */
    fun printSettlementReport2(printerReceiptVO: BookInfo, settlementDetailsList: List<SettlementReceiptDetailVO>) {
        // Centerm terminals print through their printer service; other devices get raw ESC/POS bytes.
        if (AppFeature.CentermPrinter.isSupported()) {
            val pos = AppInitializer.printer
            pos?.setDensity(19)
            pos?.setAlignment(PrinterClient.Alignment.CENTER)
            pos?.printText("SETTLEMENT REPORT",null)
            pos?.feedPaper(1,null)
            pos?.setAlignment(PrinterClient.Alignment.LEFT)

            if (printerReceiptVO.favorite == false){
                // 21 + 1 + 12 = 34 columns for the settled count; the amount goes on its own
                // right-aligned line.
                pos?.printText(String.format("%s %12s", "Total Settled Count: ", printerReceiptVO.printerSettlementVO.settledCount),null)
                pos?.printText("Total Settled Amount: ",null)
                pos?.setAlignment(PrinterClient.Alignment.RIGHT)
                pos?.printText(printerReceiptVO.printerSettlementVO.totalAmount,null)
                pos?.feedPaper(1,null)
                pos?.setAlignment(PrinterClient.Alignment.LEFT)
                pos?.printText(String.format("%s %13s", "Total Voided Count: ", printerReceiptVO.printerSettlementVO.voidedCount),null)
                pos?.printText("Total Voided Amount: ",null)
                pos?.setAlignment(PrinterClient.Alignment.RIGHT)
                pos?.printText(printerReceiptVO.printerSettlementVO.totalVoidedAmount,null)
            }else
            {
                // "Total QR Sales Count: " (22) plus one space and an 11-wide field gives 34
                // columns.
                pos?.printText(String.format("%s %11s", "Total QR Sales Count: ", printerReceiptVO.printerSettlementVO.settledQrCount),null)
                pos?.printText("Total QR Sales Amount: ",null)
                pos?.setAlignment(PrinterClient.Alignment.RIGHT)
                pos?.printText(printerReceiptVO.printerSettlementVO.totalQRAmount,null)
                pos?.feedPaper(1,null)
                pos?.setAlignment(PrinterClient.Alignment.LEFT)
                pos?.printText(String.format("%s %10s", "Total QR Voided Count: ", printerReceiptVO.printerSettlementVO.voidedQrCount),null)
                pos?.printText("Total QR Voided Amount: ",null)
                pos?.setAlignment(PrinterClient.Alignment.RIGHT)
                pos?.printText(printerReceiptVO.printerSettlementVO.totalVoidedQRAmount,null)
            }
            pos?.feedPaper(1,null)
            pos?.printText("--------------------------------",null)
            pos?.feedPaper(1,null)
            pos?.setAlignment(PrinterClient.Alignment.LEFT)

            // Each entry prints a type line, a count line and an amount line, then a feed. An
            // empty list skips straight to the closing lines.
            for (detailsTrxs in settlementDetailsList){
                if(printerReceiptVO.favorite == false){
                    pos?.printText(String.format("%s %15s", "Transaction Type: ", detailsTrxs.transactionType),null)
                }else{
                    pos?.printText(String.format("%s %24s", "QR Type: ", detailsTrxs.transactionType),null)
                }
                // "Transaction Count: " (19) plus one space and a 14-wide field gives 34 columns.
                pos?.printText(String.format("%s %14s", "Transaction Count: ", detailsTrxs.grandTransactionCount),null)
                pos?.printText(String.format("%s %25s", "Amount: ", detailsTrxs.grandAmount),null)
                pos?.feedPaper(1,null)
            }

            // Two feeds come before the centered closing block: acceptance text, separator and
            // version.
            pos?.feedPaper(1,null)
            pos?.feedPaper(1,null)
            pos?.setAlignment(PrinterClient.Alignment.CENTER)
            pos?.printText("Settlement Accepted",null)
            pos?.printText("--------------------------------",null)
            pos?.printText("v${printerReceiptVO.language}",null)

            pos?.feedPaper(1,null)
            pos?.feedPaper(1,null)
        } else {
            // When called from printDetailReport, this ESC @ arrives mid-job and clears the detail
            // section's modes before center alignment is set again.
            initialize()
            appendBytes(alignCenter)
            printLine("SETTLEMENT REPORT".toByteArray())
            feedLine()

            appendBytes(alignLeft)
            if (printerReceiptVO.favorite == false) {
                // 21 + 11 = 32 columns; the byte widths are one smaller than the client's
                // throughout.
                printLine(String.format("%s%11s", "Total Settled Count: ", printerReceiptVO.printerSettlementVO.settledCount).toByteArray())
                printLine("Total Settled Amount: ".toByteArray())
                appendBytes(alignRight)
                printLine(printerReceiptVO.printerSettlementVO.totalAmount.toByteArray())
                feedLine()
                appendBytes(alignLeft)
                printLine(String.format("%s%12s", "Total Voided Count: ", printerReceiptVO.printerSettlementVO.voidedCount).toByteArray())
                printLine("Total Voided Amount: ".toByteArray())
                appendBytes(alignRight)
                printLine(printerReceiptVO.printerSettlementVO.totalVoidedAmount.toByteArray())
            }
            else {
                // "Total QR Sales Count: " (22) plus a 10-wide field gives 32 columns.
                printLine(String.format("%s%10s", "Total QR Sales Count: ", printerReceiptVO.printerSettlementVO.settledQrCount).toByteArray())
                printLine("Total QR Sales Amount: ".toByteArray())
                appendBytes(alignRight)
                printLine(printerReceiptVO.printerSettlementVO.totalQRAmount.toByteArray())
                feedLine()
                appendBytes(alignLeft)
                printLine(String.format("%s%9s", "Total QR Voided Count: ", printerReceiptVO.printerSettlementVO.voidedQrCount).toByteArray())
                printLine("Total QR Voided Amount: ".toByteArray())
                appendBytes(alignRight)
                printLine(printerReceiptVO.printerSettlementVO.totalVoidedQRAmount.toByteArray())

            }
            feedLine()

            printLine("--------------------------------".toByteArray())
            feedLine()

            appendBytes(alignLeft)

            // Each entry's block matches the client loop; only the widths shrink by one, for
            // example "Transaction Count: " 19 + 13 = 32.
            for (detailsTrxs in settlementDetailsList) {
                if (printerReceiptVO.favorite == false) {
                    printLine(String.format("%s%14s", "Transaction Type: ", detailsTrxs.transactionType).toByteArray())
                }
                else {
                    printLine(String.format("%s%23s", "QR Type: ", detailsTrxs.transactionType).toByteArray())
                }
                printLine(String.format("%s%13s", "Transaction Count: ", detailsTrxs.grandTransactionCount).toByteArray())
                printLine(String.format("%s%24s", "Amount: ", detailsTrxs.grandAmount).toByteArray())
                feedLine()
            }

            feedLine()
            feedLine()

            // Center alignment stays for the closing lines and the two final feeds; build appends
            // the cut next.
            appendBytes(alignCenter)

            printLine("Settlement Accepted".toByteArray())
            printLine("--------------------------------".toByteArray())
            printLine("v${printerReceiptVO.language}".toByteArray())

            feedLine()
            feedLine()
        }
    }
}
