package app.printer

import app.printer.ipc.PrinterClient
import app.setup.AppInitializer
import model.BookInfo
import my.com.elnefen.mpos.common.Enums.AppFeature
import my.com.elnefen.mpos.model.vo.SettlementReceiptDetailVO
import java.nio.ByteBuffer

// Prints receipts; builds the settlement report either through the
// printer client or as raw ESC/POS bytes.
class ReceiptPrinter {

    lateinit var buffer: ByteBuffer

    @JvmField
    var length = 0

    /**
     * ESC ! 0 selects the default character mode: normal width and height, no emphasis.
     */
    @JvmField
    val fontNormal = byteArrayOf(0x1B, 0x21, 0x00)

    /**
     * GS ! n takes width from the high nibble and height from the low nibble, so 0x11 doubles
     * both.
     */
    @JvmField
    val fontLarge = byteArrayOf(0x1D, 0x21, 0x11)

    /**
     * ESC a n sets justification: 0 left, 1 center, 2 right, as used by the three arrays here.
     */
    @JvmField
    val alignLeft = byteArrayOf(0x1B, 0x61, 0x00)

    @JvmField
    val alignCenter = byteArrayOf(0x1B, 0x61, 0x01)

    @JvmField
    val alignRight = byteArrayOf(0x1B, 0x61, 0x02)

    /**
     * ESC @ resets the printer to its power-on settings, clearing modes such as alignment.
     */
    @JvmField
    val initPrinter = byteArrayOf(0x1B, 0x40)

    /**
     * LF prints the buffered line and advances the paper one line.
     */
    @JvmField
    val lineFeed = byteArrayOf(0x0A)

    /**
     * Prints three sections in order: the settlement report listing every non-QR item, the QR
     * report for the DUITNOW_QR item, and a grand total combining card and QR figures. Uses the
     * printer client when the CentermPrinter feature is supported; otherwise it builds ESC/POS
     * commands.
     */
    fun printSettlementReport(receipt: BookInfo, settlementReceiptDetailVOList: List<SettlementReceiptDetailVO>) {
        // ================= CENTERM =================
        if (AppFeature.CentermPrinter.isSupported()) {

            // Every call below goes through ?., so a null printer makes this branch print nothing;
            // it does not fall back to the ESC/POS path.
            val printClient = AppInitializer.printer

            printClient?.setDensity(19)

            printClient?.setAlignment(PrinterClient.Alignment.CENTER)
            printClient?.printText(receipt.shopName, null)
            printClient?.printText(receipt.shopAddress, null)
            printClient?.printText("Settlement Report", null)
            printClient?.feedPaper(1, null)

            printClient?.setAlignment(PrinterClient.Alignment.LEFT)

            // Centerm lines are 34 columns wide: an 11-character label, one space and a 22-wide
            // field. %Ns pads but never truncates, so a longer value overruns the width and wraps.
            printClient?.printText(
                String.format("%s %22s", "Date/Time: ", receipt.title + " " + receipt.brand),
                null
            )

            printClient?.printText(
                String.format("%s %12s", "Total Settled Count: ", receipt.printerSettlementVO.settledQrCount),
                null
            )

            printClient?.printText("Total Settled Amount(MYR): ", null)

            // Client alignment is LEFT here, so right alignment comes from padding the amount to
            // the full 34 columns.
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

            var qrReceiptDetailVO = SettlementReceiptDetailVO()

            for (item in settlementReceiptDetailVOList) {
                // This is an exact, case-sensitive match. DUITNOW_QR items are held for the QR
                // report instead of being listed. If several match, the last one is used. If none
                // match, the QR report prints the fields of the default-constructed object above.
                if (item.transactionType == "DUITNOW_QR") {
                    qrReceiptDetailVO = item
                } else {
                    // MID and TID are not padded, so this line can exceed 34 columns.
                    printClient?.printText("MID: ${item.mid} TID: ${item.tid}", null)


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

            printClient?.printBitmap(receipt.imgLogo, null)
            printClient?.printText("QR Report", null)
            printClient?.feedPaper(1, null)

            printClient?.setAlignment(PrinterClient.Alignment.LEFT)

            printClient?.printText(
                String.format("%s %22s", "Date/Time: ", receipt.title + " " + receipt.brand),
                null
            )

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

            // The 27-character label leaves only 6 columns for the count (27 + 1 + 6 = 34).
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

            val saleTrxCount =
                receipt.printerSettlementVO.settledCount + receipt.printerSettlementVO.settledQrCount

            val saleTrxTotal =
                receipt.printerSettlementVO.totalAmount.toDouble() +
                        receipt.printerSettlementVO.totalQRAmount.toDouble()

            // String.format uses the default locale, so the decimal separator follows it.
            val saleTrxTotalStr = String.format("%.2f", saleTrxTotal)

            val voidTrxCount =
                receipt.printerSettlementVO.voidedCount +
                        receipt.printerSettlementVO.voidedQrCount

            val voidTrxTotal =
                receipt.printerSettlementVO.totalVoidedAmount.toDouble() +
                        receipt.printerSettlementVO.totalVoidedQRAmount.toDouble()

            val voidTrxTotalStr = String.format("%.2f", voidTrxTotal)

            val pendingTrxCount = receipt.printerSettlementVO.pendingQrCount

            // This total is printed as the raw string, unlike the sales and void totals, which are
            // reformatted to two decimals.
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

            printClient?.printText(
                String.format("%s %8s %16s", "Trx Type", "Count", "Total(MYR)"),
                null
            )

            // Any count above 999 switches all three rows to the wide layout together, so the
            // columns stay aligned. Both layouts fill 34 columns. The wide one is "Sales" + 1 + 11
            // + 1 + 16, which puts the count's right edge at column 17 under "Count". The narrow
            // one is "Sales" + 1 + 9 + 1 + 18, which gives those two columns to the total instead.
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

            appendBytes(alignCenter)
            // Kotlin's toByteArray() encodes as UTF-8, so non-ASCII characters become multi-byte
            // sequences.
            printLine(receipt.shopName.toByteArray())
            printLine(receipt.shopAddress.toByteArray())
            feedLine()
            printLine("Settlement Report".toByteArray())
            feedLine()

            appendBytes(alignLeft)

            printLine(
                String.format("%s%s", "Date/Time:   ", receipt.title + " " + receipt.brand).toByteArray()
            )

            // ESC/POS lines are 32 columns wide: this 21-character label plus an 11-wide
            // right-aligned field. Every padded line below keeps label plus width at 32.
            printLine(
                String.format("%s%11s", "Total Settled Count: ", receipt.printerSettlementVO.settledCount).toByteArray()
            )

            printLine("Total Settled Amount(MYR): ".toByteArray())

            // ESC a alignment persists until changed, so alignLeft must be sent again before the
            // next labelled line.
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

            var qrReceiptDetailVO = SettlementReceiptDetailVO()

            appendBytes(alignLeft)

            for (item in settlementReceiptDetailVOList) {
                if (item.transactionType == "DUITNOW_QR") {
                    qrReceiptDetailVO = item
                } else {
                    // MID and TID are not padded, so this line can exceed 32 columns.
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

            // Alignment is set explicitly right after this, so the section does not depend on the
            // mode left by the previous one.
            initialize()

            appendBytes(alignCenter)

            printBitmap(receipt.imgLogo)
            feedLine()
            printLine("QR Report".toByteArray())
            feedLine()

            appendBytes(alignLeft)

            printLine(
                String.format("%s%s", "Date/Time:   ", receipt.title + " " + receipt.brand).toByteArray()
            )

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
            // The amount must be non-null here; !! throws NullPointerException otherwise.
            printLine(qrReceiptDetailVO.amount!!.toByteArray())

            feedLine()

            appendBytes(alignLeft)

            printLine(
                String.format("%s%5s", "Total Voided Number of QR: ", qrReceiptDetailVO.voidTransactionCount)
                    .toByteArray()
            )

            printLine("Total Voided QR Amount(MYR): ".toByteArray())

            appendBytes(alignRight)
            // The void amount must be non-null here; !! throws NullPointerException otherwise.
            printLine(qrReceiptDetailVO.voidAmount!!.toByteArray())

            feedLine()

            appendBytes(alignLeft)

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

            printLine(
                String.format("%s %8s %14s", "Trx Type", "Count", "Total(MYR)")
                    .toByteArray()
            )

            // This is the same layout switch as the Centerm path, tested the other way round: only
            // when every count is at most 999 is the narrow count column used. Rows fill 32
            // columns, e.g. "Sales" + 1 + 9 + 1 + 16.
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
}
