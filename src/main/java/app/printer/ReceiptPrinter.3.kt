package app.printer

import app.printer.ipc.PrinterClient
import app.setup.AppInitializer
import model.BookInfo
import my.com.elnefen.mpos.common.Enums
import java.nio.ByteBuffer

class ReceiptPrinter() {

  var buffer: ByteBuffer? = null
  var length: Int = 0

  // ESC/POS command sequences
  val alignCenter = byteArrayOf(27, 97, 1)
  val alignLeft = byteArrayOf(27, 97, 0)
  val normalFont = byteArrayOf(27, 33, 0)
  val boldFont = byteArrayOf(27, 33, 1)
  /**
   * GS ! 17 (0x11) doubles both character width and height.
   */
  val doubleSizeFont = byteArrayOf(29, 33, 17)
  val cutPaper = byteArrayOf(27, 105)

  fun printReceipt2(printerReceiptVO: BookInfo) {
    // Devices with a Centerm printer print through its own client
    if (Enums.AppFeature.CentermPrinter.isSupported()) {
      val centermPrinter = AppInitializer.centermPrinter
      // A null centermPrinter skips the whole block silently.
      centermPrinter?.apply {
        setDensity(19)
        setAlignment(PrinterClient.Alignment.CENTER)
        if (printerReceiptVO.createdDate == "JCB") {
          feedPaper(1, null)
        }
        printText(printerReceiptVO.shopName, null)
        printText(printerReceiptVO.shopAddress, null)
        setAlignment(PrinterClient.Alignment.LEFT)
        // 11 chars of label, a space and 22 right-aligned chars make 34 chars.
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
        // 7 chars of "Amount:", a space and 26 right-aligned chars make a 34-char line.
        val total = String.format("%s %26s", "Amount:", printerReceiptVO.color)
        printText(total, null)
        feedPaper(1, null)
        // A code of exactly "-" leaves out the installment lines; any other value, including
        // empty, prints them.
        if (printerReceiptVO.code != "-") {
          printText("TENURE: ${printerReceiptVO.code}", null)
          printText("INSTALLMENT AMT.: ${printerReceiptVO.color}", null)
          printText("MONTHLY: ${printerReceiptVO.monthlyPayment}", null)
          printText("FINAL PAYMENT: ${printerReceiptVO.region}", null)
          feedPaper(1, null)
        }

        setAlignment(PrinterClient.Alignment.CENTER)
        // The underline prints whenever notes is "01", even if imgSignature is null and no bitmap
        // is printed.
        if (printerReceiptVO.notes == "01") {
          printerReceiptVO.imgSignature?.let { printBitmap(it, null) }
          printText("________________________________", null)
        }
        feedPaper(1, null)

        printText(printerReceiptVO.cvmLabel, null)
        feedPaper(1, null)

        setAlignment(PrinterClient.Alignment.CENTER)
        // Footer lines print at density 13 instead of the 19 set at the top.
        setDensity(13)
        setPrintEnabled(true)
        printText(printerReceiptVO.disclaimerLabel, null)
        printText(printerReceiptVO.receiptCopyLabel, null)

        setAlignment(PrinterClient.Alignment.CENTER)
        printText("v${printerReceiptVO.language}", null)
        feedPaper(1, null)
      }
      // Centerm devices stop here, so nothing below is sent to them, even when centermPrinter is
      // null and nothing printed.
      return
    }

    initialize()
    appendBytes(alignCenter)
    // A createdDate of "JCB" adds one blank line above the header, as on the Centerm path.
    if (printerReceiptVO.createdDate == "JCB") {
      feedLine()
    }
    printLine(printerReceiptVO.shopName.toByteArray())
    printLine(printerReceiptVO.shopAddress.toByteArray())
    feedLine()
    appendBytes(alignLeft)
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
    // "%-19s" pads the approval part to 19 columns so TRACE starts at column 20; "APPR CODE:
    // 123456" is 17 chars and gets 2 spaces, while anything of 19 or more gets none.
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
    // No space here: 7 + 25 gives a 32-char line, unlike the 34 chars on the Centerm path.
    printLine(String.format("%s%25s", "Amount:", printerReceiptVO.color).toByteArray())
    feedLine()

    // Same "-" rule as the Centerm path, so both layouts stay in step.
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

    // Bold stays on for every line after this; nothing here switches back to normalFont.
    appendBytes(boldFont)

    printLine(printerReceiptVO.disclaimerLabel.toByteArray())
    feedLine()
    printLine(printerReceiptVO.receiptCopyLabel.toByteArray())
    feedLine()
    printLine(String.format("v%s", printerReceiptVO.language).toByteArray())
    feedLine()

  }
}
