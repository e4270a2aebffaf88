package app.printer

import app.printer.ipc.PrinterClient
import app.setup.AppInitializer
import java.nio.ByteBuffer
import model.BookInfo
import my.com.elnefen.mpos.model.vo.SettlementReceiptDetailVO
import my.com.elnefen.mpos.model.vo.TransactionVO

class ReceiptPrinter {
    // Raw ESC/POS command bytes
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
    private val boldFont = byteArrayOf(
        0x1B,
        0x21,
        0x01,
    ) // ESC ! 1
    private val fontLarge = byteArrayOf(
        0x1D,
        0x21,
        0x11,
    ) // Set Font Size Double
    private val normalSizeCmd = byteArrayOf(
        0x1D,
        0x21,
        0x00,
    ) // GS ! 0x00 normal size
    private val cutPaper =
        byteArrayOf(0x1B, 0x69) // ESC i - cut paper
    private val initCmd = byteArrayOf(0x1B, 0x40) // ESC @
    private val lineFeed = byteArrayOf(0x0A)

    private lateinit var printBuffer: ByteBuffer
    /**
     * Counts the bytes written since the last reset.
     */
    private var length: Int = 0

    private fun buildReceipt(
        paymentMode: PaymentMode,
        printerReceiptVO: BookInfo,
        settlementDetails: List<SettlementReceiptDetailVO>,
        transactions: List<TransactionVO>,
    ): ByteArray {
        // Each build gets a fresh 25000-byte buffer. A receipt larger than this makes put throw
        // BufferOverflowException.
        printBuffer = ByteBuffer.allocate(25000)
        length = 0

        val appInitializer = AppInitializer
        // With a printer client present, the logo goes straight to the device. Otherwise its bytes
        // are written into this buffer.
        if (appInitializer.printer != null) {
            appInitializer.printer?.setAlignment(PrinterClient.Alignment.CENTER)
            appInitializer.printer?.printBitmap(printerReceiptVO.imgLogo, null)
        } else {
            printBitmap(printerReceiptVO.imgLogo)
        }

        // Any other mode adds no body, but the logo and trailer are still produced.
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


        // The client path only feeds two lines. The buffer path ends with cut plus reset instead.
        if (appInitializer.printer != null) {
            appInitializer.printer?.feedPaper(2, null)
        } else {
            cutPaper() // ESC i
            // ESC @ restores default alignment and font, so the next job does not inherit this
            // one's settings.
            initialize() // Set back to default settings
        }

        val data = ByteBuffer.wrap(printBuffer.array(), 0, length + 1).array()
        printBuffer.clear()
        length = 0

        return data
    }

    private fun initialize() = appendBytes(initCmd)

    private fun feedLine() = appendBytes(lineFeed)

    private fun cutPaper() = appendBytes(cutPaper)

    /**
     * Synchronized keeps the buffer write and the length update together.
     */
    @Synchronized
    private fun appendBytes(bytes: ByteArray) {
        printBuffer.put(bytes)
        length += bytes.size
    }
}
