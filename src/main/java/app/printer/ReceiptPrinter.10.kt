package app.printer

import app.printer.ipc.PrinterClient
import app.setup.AppInitializer
import model.BookInfo
import my.com.elnefen.mpos.common.Enums.AppFeature
import my.com.elnefen.mpos.model.vo.SettlementReceiptDetailVO
import my.com.elnefen.mpos.model.vo.TransactionVO

// Builds and sends settlement receipt output to the printer.
class ReceiptPrinter {
    private var length = 0

    // ESC a n: text alignment
    private val alignCenter = byteArrayOf(0x1B, 0x61, 0x01)
    private val alignLeft   = byteArrayOf(0x1B, 0x61, 0x00)
    private val alignRight  = byteArrayOf(0x1B, 0x61, 0x02)

    // ESC ! n: print mode; GS ! n: character size
    private val fontNormal    = byteArrayOf(0x1B, 0x21, 0x00)
    private val boldFont      = byteArrayOf(0x1B, 0x21, 0x01)
    /**
     * GS ! n takes width from the high nibble and height from the low nibble, each as the
     * multiplier minus one. So 0x11 prints at double width and double height, and normalSizeCmd's
     * 0x00 returns to 1x1.
     */
    private val fontLarge     = byteArrayOf(0x1D, 0x21, 0x11)
    private val normalSizeCmd = byteArrayOf(0x1D, 0x21, 0x00)

    companion object {
        fun buildSettlementReceipt(
            templateType: PaymentMode,
            printerReceiptVO: BookInfo,
            settlementDetailList: List<SettlementReceiptDetailVO>
        ): ByteArray {
            // A new instance per receipt keeps state such as length from carrying over from an
            // earlier receipt.
            val builder = ReceiptPrinter()
            return builder.build(templateType, printerReceiptVO, settlementDetailList,
                emptyList()
            )
        }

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

    fun printSettlementReport(printerReceiptVO: BookInfo, settlementDetailsList: List<SettlementReceiptDetailVO>) {
        // Centerm terminals print through their printer service; other devices get raw ESC/POS bytes.
        if (AppFeature.CentermPrinter.isSupported()) {
            // When printer is null, every safe call below is skipped, nothing prints, and no error
            // is raised.
            val pos = AppInitializer.printer
            pos?.setDensity(19)
            pos?.setAlignment(PrinterClient.Alignment.CENTER)
            pos?.printText("SETTLEMENT REPORT",null)
            pos?.feedPaper(1,null)
            pos?.setAlignment(PrinterClient.Alignment.LEFT)

            // Only an explicit false selects the card totals. Any other value prints the QR totals
            // here and the QR type labels in the detail loop.
            if (printerReceiptVO.favorite == false){
                // These widths pad to 34 columns, two more than the 32-dash rule. The label is 21
                // characters, followed by a space and then 12 more.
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
                pos?.printText(String.format("%s %11s", "Total QR Sales Count: ", printerReceiptVO.printerSettlementVO.qrSalesCount),null)
                pos?.printText("Total QR Sales Amount: ",null)
                pos?.setAlignment(PrinterClient.Alignment.RIGHT)
                pos?.printText(printerReceiptVO.printerSettlementVO.totalQRAmount,null)
                pos?.feedPaper(1,null)
                pos?.setAlignment(PrinterClient.Alignment.LEFT)
                pos?.printText(String.format("%s %10s", "Total QR Voided Count: ", printerReceiptVO.printerSettlementVO.qrVoidedCount),null)
                pos?.printText("Total QR Voided Amount: ",null)
                pos?.setAlignment(PrinterClient.Alignment.RIGHT)
                pos?.printText(printerReceiptVO.printerSettlementVO.totalVoidedQRAmount,null)
            }
            // Alignment is still RIGHT from the last total, so the rule below prints
            // right-aligned. It fills the whole line only while it stays 32 dashes.
            pos?.feedPaper(1,null)
            pos?.printText("--------------------------------",null)
            pos?.feedPaper(1,null)
            pos?.setAlignment(PrinterClient.Alignment.LEFT)

            for (detailsTrxs in settlementDetailsList){
                if(printerReceiptVO.favorite == false){
                    pos?.printText(String.format("%s %15s", "Transaction Type: ", detailsTrxs.transactionType),null)
                }else{
                    pos?.printText(String.format("%s %24s", "QR Type: ", detailsTrxs.transactionType),null)
                }
                pos?.printText(String.format("%s %14s", "Transaction Count: ", detailsTrxs.grandTransactionCount),null)
                pos?.printText(String.format("%s %25s", "Amount: ", detailsTrxs.grandAmount),null)
                pos?.feedPaper(1,null)
            }

            pos?.feedPaper(1,null)
            pos?.feedPaper(1,null)
            pos?.setAlignment(PrinterClient.Alignment.CENTER)
            pos?.printText("Settlement Accepted",null)
            pos?.printText("--------------------------------",null)
            pos?.printText("v${printerReceiptVO.language}",null)

            pos?.feedPaper(1,null)
            pos?.feedPaper(1,null)
        } else {
            initialize()
            appendBytes(alignCenter)
            printLine("SETTLEMENT REPORT".toByteArray())
            feedLine()

            appendBytes(alignLeft)
            if (printerReceiptVO.favorite == false) {
                // Each raw line is padded to 32 columns to match the dash rule. "Total Settled
                // Count: " is 21 characters, and %11s adds 11 more. Values longer than their width
                // are not truncated, so those lines run past 32 columns.
                printLine(String.format("%s%11s", "Total Settled Count: ", printerReceiptVO.printerSettlementVO.settledCount).toByteArray())
                printLine("Total Settled Amount: ".toByteArray())
                // ESC/POS applies ESC a only at the start of a line, so it must be sent before any
                // text of the line it aligns.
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
                printLine(String.format("%s%10s", "Total QR Sales Count: ", printerReceiptVO.printerSettlementVO.qrSalesCount).toByteArray())
                printLine("Total QR Sales Amount: ".toByteArray())
                appendBytes(alignRight)
                printLine(printerReceiptVO.printerSettlementVO.totalQRAmount.toByteArray())
                feedLine()
                appendBytes(alignLeft)
                printLine(String.format("%s%9s", "Total QR Voided Count: ", printerReceiptVO.printerSettlementVO.qrVoidedCount).toByteArray())
                printLine("Total QR Voided Amount: ".toByteArray())
                appendBytes(alignRight)
                printLine(printerReceiptVO.printerSettlementVO.totalVoidedQRAmount.toByteArray())

            }
            feedLine()

            // Right alignment from the totals is still active here. The dash rule fills all 32
            // columns, so a shorter rule would print against the right edge.
            printLine("--------------------------------".toByteArray())
            feedLine()

            appendBytes(alignLeft)

            // An empty list prints no detail blocks, but the rule above and the footer still
            // print.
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

            appendBytes(alignCenter)

            printLine("Settlement Accepted".toByteArray())
            printLine("--------------------------------".toByteArray())
            printLine("v${printerReceiptVO.language}".toByteArray())

            feedLine()
            feedLine()
        }
    }
}
