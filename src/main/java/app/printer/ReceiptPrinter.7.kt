package app.printer

import app.setup.AppInitializer
import app.printer.ipc.PrinterClient
import my.com.elnefen.mpos.common.Enums
import my.com.elnefen.mpos.model.vo.SettlementReceiptDetailVO
import model.BookInfo
import java.nio.charset.StandardCharsets

/**
 * Prints QR settlement receipts. The ESC/POS byte arrays below are used only by the raw byte path.
 */
class ReceiptPrinter {

    var length = 0

    /**
     * ESC a n selects justification, where n is 0 for left, 1 for center and 2 for right.
     */
    val alignCenter = byteArrayOf(0x1B, 0x61, 0x01)

    val alignLeft = byteArrayOf(0x1B, 0x61, 0x00)

    val alignRight = byteArrayOf(0x1B, 0x61, 0x02)

    /**
     * ESC ! 0 resets the print mode to the normal font.
     */
    val fontNormal = byteArrayOf(0x1B, 0x21, 0x00)  // Normal

    /**
     * GS ! 0x11 sets both double width and double height.
     */
    val fontLarge = byteArrayOf(0x1D, 0x21, 0x11)   // Double size

    // Prints the QR settlement report, either through the Centerm printer or as raw ESC/POS bytes.
    fun printQrReport(
        info: BookInfo,
        list: List<SettlementReceiptDetailVO>
    ) {

        if (Enums.AppFeature.CentermPrinter.isSupported()) {
            // Every call below goes through ?., so when no printer instance is held, the whole
            // report is skipped without an error.
            val printerClient = AppInitializer.instance.printer

            printerClient?.setDensity(19)

            printerClient?.setAlignment(PrinterClient.Alignment.CENTER)

            printerClient?.printText(info.subtitle, null)
            printerClient?.printText(info.footer, null)

            printerClient?.feedPaper(1, null)
            printerClient?.printText("QR REPORT", null)

            printerClient?.feedPaper(1, null)

            printerClient?.setAlignment(PrinterClient.Alignment.LEFT)

            printerClient?.printText(
                String.format(
                    "%s %s",
                    "Date/Time:  ",
                    info.title + " " + info.brand
                ), null
            )
            printerClient?.printText(String.format("%s %28s", "MID:", info.condition), null)

            printerClient?.feedPaper(1, null)
            printerClient?.printText(
                String.format(
                    "%s %13s",
                    "Total Number of QR: ",
                    info.extraDetails.getGrandAmount()
                ), null
            )

            printerClient?.printText("Total QR Sales Amount (MYR): ", null)
            // The alignment set on the client persists. The LEFT set before the voided block is
            // what puts the following labels back on the left.
            printerClient?.setAlignment(PrinterClient.Alignment.RIGHT)
            printerClient?.printText(info.extraDetails.getGrandCount(), null)

            printerClient?.feedPaper(1, null)
            printerClient?.setAlignment(PrinterClient.Alignment.LEFT)
            printerClient?.printText(
                String.format(
                    "%s %6s",
                    "Total Voided Number of QR: ",
                    info.extraDetails.getVoidAmount()
                ), null
            )

            printerClient?.printText("Total Voided QR Amount (MYR): ", null)
            printerClient?.setAlignment(PrinterClient.Alignment.RIGHT)
            printerClient?.printText(info.extraDetails.getVoidCount(), null)

            printerClient?.feedPaper(1, null)

            printerClient?.printText("--------------------------------", null)
            printerClient?.setAlignment(PrinterClient.Alignment.LEFT)


            // With an empty list, only the header, the totals and the two dash rules are printed.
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

            printerClient?.setAlignment(PrinterClient.Alignment.CENTER)
            printerClient?.printText("--------------------------------", null)
            printerClient?.printText(
                "v" + info.getLanguage(),
                null
            )

            printerClient?.feedPaper(1, null)


        } else {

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
            // The raw layout pads each line to 32 columns to match the dash rule. %Ns left-pads to
            // a minimum width, so "MID: " (5 chars) plus %27s gives 32. A value longer than its
            // width is printed in full, and that line runs past 32.
            printLine(
                String.format(
                    "%s%27s",
                    "MID: ",
                    info.condition
                ).toByteArray(StandardCharsets.UTF_8)
            )

            feedLine()
            printLine(
                String.format(
                    "%s%12s",
                    "Total Number of QR: ",
                    info.extraDetails.getGrandAmount()
                ).toByteArray(StandardCharsets.UTF_8)
            )
            printLine("Total QR Sales Amount (MYR): ".toByteArray(StandardCharsets.UTF_8))

            // ESC a stays in force until the next ESC a. The amount prints right-aligned, and
            // alignLeft must be sent again before the next label.
            appendBytes(alignRight)

            printLine(info.extraDetails.getGrandCount().toByteArray(StandardCharsets.UTF_8))

            feedLine()
            appendBytes(alignLeft)

            printLine(
                String.format(
                    "%s%5s",
                    "Total Voided Number of QR: ",
                    info.extraDetails.getVoidAmount()
                ).toByteArray(StandardCharsets.UTF_8)
            )
            printLine("Total Voided QR Amount (MYR): ".toByteArray(StandardCharsets.UTF_8))

            appendBytes(alignRight)
            printLine(info.extraDetails.getVoidCount().toByteArray(StandardCharsets.UTF_8))

            feedLine()
            printLine("--------------------------------".toByteArray(StandardCharsets.UTF_8))
            appendBytes(alignLeft)

            for (vo in list) {

                feedLine()
                // Each per-type line also totals 32 columns, for example "QR Type: " (9) plus
                // %23s, or "QR Voided Amount: " (18) plus %14s.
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

            // Recentres the closing rule and footer after the left-aligned per-type block.
            appendBytes(alignCenter)

            printLine("--------------------------------".toByteArray(StandardCharsets.UTF_8))
            printLine(
                String.format("v%s", info.language).toByteArray(StandardCharsets.UTF_8)
            )

            feedLine()
        }


    }
}
