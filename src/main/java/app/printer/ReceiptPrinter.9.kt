package app.printer

import app.printer.ipc.PrinterClient
import app.setup.AppInitializer
import model.BookInfo
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentModeType
import my.com.elnefen.mpos.common.Enums.AppFeature
import my.com.elnefen.mpos.model.vo.SettlementReceiptDetailVO
import my.com.elnefen.mpos.model.vo.TransactionVO
import java.nio.charset.StandardCharsets

class ReceiptPrinter {

    var counter = 0
    /**
     * ESC a n (27, 97, n) sets ESC/POS justification; 1 centres and 0 left-aligns the lines that
     * follow until it is changed again.
     */
    val alignCenter = byteArrayOf(27, 97, 1)
    val alignLeft = byteArrayOf(27, 97, 0)
    /**
     * ESC ! 0 clears the print-mode bits. GS ! 17 (0x11) sets both width and height to double.
     */
    val fontNormal = byteArrayOf(0x1B, 0x21, 0x00.toByte())
    val doubleSize = byteArrayOf(29, 33, 17)
    /**
     * ESC @ resets the printer to its power-on settings.
     */
    val initCmd = byteArrayOf(0x1B, 0x40.toByte())

    /**
     * Prints the detail report, either through the Centerm printer client or as raw ESC/POS bytes.
     */
    fun printDetailReport(
        bookInfo: BookInfo,
        settlementReceiptDetails: List<SettlementReceiptDetailVO>,
        transactionVOList: List<TransactionVO>) {
        if (AppFeature.CentermPrinter.isSupported()) {
            // The client may be null. Every call below uses ?., so nothing prints in that case,
            // but the settlement report is still requested.
            val printerClient = AppInitializer.printer
            printerClient?.setDensity(19)
            printerClient?.setAlignment(PrinterClient.Alignment.CENTER)
            printerClient?.printText("DETAIL REPORT", null)
            printerClient?.feedPaper(1, null)
            printerClient?.setAlignment(PrinterClient.Alignment.LEFT)
            printerClient?.printText("DATE/TIME", null)

            // Only an explicit false selects the card layout. Any other value takes the QR layout.
            if (bookInfo.favorite == false) {
                printerClient?.printText("CARD SCHEME", null)
                printerClient?.printText(
                    String.format(
                        "%s %22s",
                        "CARD NUMBER",
                        "TRACE NUMBER"
                    ), null
                )
                printerClient?.printText("TRANSACTION TYPE", null)

                printerClient?.printText(
                    String.format("%s %26s", "AMT(RM)", "APP.CODE"), null
                )
                printerClient?.printText("________________________________", null)
                transactionVOList.forEach { transactionVO: TransactionVO ->
                    printerClient?.feedPaper(1, null)
                    printerClient?.printText(transactionVO.transactionDate, null)
                    printerClient?.printText(
                        transactionVO.applicationLabel,
                        null
                    )
                    val cardNo = transactionVO.maskedPAN
                    val number = transactionVO.invoiceNumber
                    // The invoice number is right-aligned in 17 columns. Longer card or invoice
                    // values widen the line rather than being cut.
                    val line = String.format("%s %17s", cardNo, number)
                    printerClient?.printText(line, null)
                    printerClient?.printText(
                        PaymentModeType.fromModeId(transactionVO.paymentModeId)
                            .getModeValue(), null
                    )
                    val max = 37
                    // The width is derived from both lengths. With amount "10.00" (5) and approval
                    // code "123456" (6), length2 is 37-5-6 = 26, giving 26+6 = 32 characters. A
                    // null amount or code throws here.
                    val length1 = max - transactionVO.amountAuthorized!!.length
                    // If the two lengths sum to 37 or more, the width is zero or negative and
                    // String.format throws.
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
            // The closing rule is printed only after at least one row. An empty list leaves just
            // the header rule.
            if (transactionVOList.isNotEmpty()) {
                printerClient?.printText("________________________________", null)
            }
            printerClient?.feedPaper(1, null)
            // The settlement summary always follows the detail rows on the same printout.
            printSettlementReport2(bookInfo, settlementReceiptDetails)

        } else {
            initialize()
            // The alignment bytes must be sent before the lines they apply to.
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
                // %S upper-cases its argument. "CARD NUMBER" is 11 characters, so 11+21 = 32
                // columns, the length of the underline.
                printLine(
                    String.format("%S%21S", "CARD NUMBER", "TRACE NUMBER").toByteArray(
                        StandardCharsets.UTF_8
                    )
                )
                printLine(String.format("TRANSACTION TYPE").toByteArray(StandardCharsets.UTF_8))
                // "AMT(RM)" is 7 characters, so 7+25 = 32 columns, matching the underline.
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
                    // The raw path uses a base of 36, one less than the client path. With amount
                    // "10.00" and code "123456", the width is 25 and the line is 31 characters. It
                    // has the same null and non-positive-width failures as above.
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
            printSettlementReport2(bookInfo, settlementReceiptDetails)
        }
    }
}
