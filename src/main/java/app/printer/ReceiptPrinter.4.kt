package app.printer

import app.printer.ipc.PrinterClient
import app.setup.AppInitializer
import model.BookInfo
import my.com.elnefen.mpos.common.Enums.AppFeature
import java.nio.ByteBuffer

// Prints receipts through the printer client or as raw ESC/POS bytes.
class ReceiptPrinter ( ) {


  var buffer: ByteBuffer? = null
  var length: Int = 0

  // ESC/POS Commands
  val initCmd = byteArrayOf(0x1B, 0x40)
  /**
   * ESC a n sets justification: 0 is left, 1 is centre.
   */
  val alignLeft = byteArrayOf(0x1B, 0x61, 0x00)
  val alignCenter = byteArrayOf(0x1B, 0x61, 0x01)
  /**
   * GS ! 0x11 doubles both width and height.
   */
  val fontLarge = byteArrayOf(0x1D, 0x21, 0x11)
  val fontNormal = byteArrayOf(0x1B, 0x21, 0x00)


  /**
   * Print complete receipt
   */
  fun printReceipt(receipt: BookInfo) {

    // Supported feature selects the printer-client path; otherwise raw ESC/POS bytes are built.
    // Both paths print the same fields in the same order, so a line added to one belongs in the
    // other.
    if(AppFeature.CentermPrinter.isSupported()){
    // Every call below uses ?., so a null printer prints nothing and throws nothing.
    val printer = AppInitializer.instance.getPrinter()
    printer?.setDensity(19)

    // Header
    printer?.setAlignment(PrinterClient.Alignment.CENTER)
    printer?.printText(receipt.getSubtitle(),null)
    printer?.printText(receipt.getMaterial(),null)

    // Info
    printer?.setAlignment(PrinterClient.Alignment.LEFT)

    // "Date/Time: " plus a space takes 12 columns, and %22s right-aligns the value to 22, so 34
    // columns in all. Longer values are not cut.
    printer?.printText(String.format("%s %22s", "Date/Time: ", receipt.getTitle() + " " + receipt.getBrand()), null)

    printer?.printText("MID: " +receipt.getCondition(),null)
    printer?.printText("TID: " +receipt.getTerminalId(),null)
    printer?.printText("BTH NO: " +receipt.getCurrency(),null)
    printer?.printText("INV NO: " +receipt.getEdition(),null)

    // Center
    printer?.setAlignment(PrinterClient.Alignment.CENTER)

    printer?.feedPaper(1,null)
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
    // 7 for "Amount:", plus a space, plus 26 right-aligned gives 34 columns.
    printer?.printText(String.format("%s %26s", "Amount:", receipt.getColor()),null)

    // Center
    printer?.feedPaper(1,null)
    printer?.setAlignment(PrinterClient.Alignment.CENTER)
    // Only the exact string "01" prints the signature block. Any other value, including null,
    // skips it.
    if(receipt.getNotes() == "01"){
    if (receipt.getCodeImage() != null) {
      printer?.printBitmap(receipt.getCodeImage(), null)
    }
    // The line prints even when there is no bitmap.
    printer?.printText("________________________________",null)
    }

    // Center
    printer?.feedPaper(1,null)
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
      // toByteArray() encodes as UTF-8, so non-ASCII text reaches the printer as multi-byte
      // sequences.
      printLine(receipt.getSubtitle().toByteArray())
      printLine(receipt.getMaterial().toByteArray())
      feedLine()

      // Info
      appendBytes(alignLeft)
      printLine(String.format("Date/Time:%s", receipt.getTitle() + " " + receipt.getBrand()).toByteArray())
      printLine(String.format("%s%s","MID: ", receipt.getCondition()).toByteArray())
      printLine(String.format("%s%s","TID: ", receipt.getTerminalId()).toByteArray())
      printLine(String.format("%s%s","BTH NO: ", receipt.getCurrency()).toByteArray())
      printLine(String.format("%s%s","INV NO: ", receipt.getEdition()).toByteArray())
      feedLine()

      // Center
      appendBytes(alignCenter)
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

      // 7 plus 25 gives 32 columns, the same width as the underscore line.
      printLine(String.format("%s%25s", "Amount:", receipt.getColor()).toByteArray())
      feedLine()

      // Center
      appendBytes(alignCenter)
      if(receipt.getNotes() == "01"){
        if (receipt.getCodeImage() != null) {
          receipt.getCodeImage()?.let { printBitmap(it) }
        }
        printLine("________________________________".toByteArray())
      }
      feedLine()

      printLine(receipt.getGenre().toByteArray())
      feedLine()

      printLine(receipt.getReceiptCopyLabel().toByteArray())
      feedLine()

      printLine(String.format("v%s", receipt.getLanguage()).toByteArray())

    }
  }

}
