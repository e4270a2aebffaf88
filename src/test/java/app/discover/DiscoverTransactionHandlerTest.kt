/*
 * Robolectric tests that run DiscoverTransactionHandler.initDiscoverKernel against a simulated
 * contactless card. The tap helper attaches the card's transceive to NfcConnectorProvider, then
 * passes in the amount, the AID, a built PPSE response and the E0/E1/E3 configuration. detach
 * clears the connector after each test. One card approves offline and one does not, and the
 * returned result code tells the two apart.
 */
package app.discover

import card.CardApplication
import card.ContactlessCardStandIn
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.talrolio.mpos.sdk.core.extensions.hexToByteArray
import com.talrolio.mpos.sdk.transaction.outcome.OutcomeType
import nfc.NfcConnectorProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A Discover tap as the reader runs it: the PPSE answer, the E0/E1/E3 configuration, the card in the field. */
@RunWith(RobolectricTestRunner::class)
class DiscoverTransactionHandlerTest {
    private val aid = "A0000001523010"

    /**
     * Encodes one TLV from a tag and a hex value. Because this takes a hex value, the nested
     * templates below turn their inner TLVs back to hex with toHex.
     */
    private fun tlv(tag: String, value: String) = Tlv(tag, value.hexToByteArray()).toByteArray()

    private val configuration =
        tlv("E0", "9F350122" + "9F1E083132333435363738" + "9F4E0453484F50" + "9F15025999") +
            tlv("E1", "9F0607$aid" + "9F660436000000" + "9F3303E0F8C8" + "DF0006000000010000" +
                "9F09020001" + "DF0106000000005000") +
            tlv("E3", "9F1A020840" + "9C0100" + "9F3704A1B2C3D4" + "9F2103120000" + "5F2A020840")

    /**
     * An FCI template (6F) holding the DF name (84) and, nested through A5 and BF0C, one directory
     * entry (61) that carries the AID (4F) and the priority (87).
     */
    private val ppseResponse = tlv(
        "6F", "840E325041592E5359532E4444463031" +
            tlv("A5", tlv("BF0C", tlv("61", "4F07$aid" + "870101").toHex()).toHex()).toHex()
    )

    /**
     * Formatter prints a negative Byte as its unsigned value, so every byte gives exactly two
     * upper-case hex digits.
     */
    private fun ByteArray.toHex() = joinToString("") { "%02X".format(it) }

    @After
    fun detach() = NfcConnectorProvider.detach()

    /**
     * The two cards differ only in approvesOffline. The AFL 08010100 names SFI 1, record 1 to 1,
     * which is the one record keyed (1 to 1).
     */
    private fun card(approvesOffline: Boolean) = ContactlessCardStandIn(
        listOf(
            CardApplication(
                aid, "DISCOVER", 1, null,
                pdol = "9F66049F02069F3704".hexToByteArray(),
                aip = "1800".hexToByteArray(),
                afl = "08010100".hexToByteArray(),
                records = mapOf(
                    (1 to 1) to ("57126011000000000012D251220100000000000F" + "5F24032512315F340101" +
                        "8C159F02069F03069F1A0295055F2A029A039C019F3704").hexToByteArray()
                ),
                cryptogramKey = ByteArray(16) { it.toByte() },
                approvesOffline = approvesOffline
            )
        )
    )

    /** The handler's result code for a tap of the card for the amount; the UI updates it asked for go to updates. */
    private fun tap(card: ContactlessCardStandIn, amount: String, updates: MutableList<Int> = mutableListOf()): Int {
        NfcConnectorProvider.attach { card.transceive(it) }
        return DiscoverTransactionHandler.getInstance().initDiscoverKernel(
            RuntimeEnvironment.getApplication(), amount, 0, aid.hexToByteArray(), ppseResponse,
            configuration, { updates.add(it) }, false, false
        )
    }

    @Test
    fun approvingCardBelowTheLimitsIsApproved() {
        val updates = mutableListOf<Int>()
        // Approval comes back as the ordinal of OutcomeType.APPROVED, and the handler asks for
        // exactly one UI update.
        assertEquals(OutcomeType.APPROVED.ordinal, tap(card(approvesOffline = true), "1250", updates))
        assertEquals(listOf(23), updates)
    }

    @Test
    fun decliningCardIsDeclined() {
        assertEquals(7004, tap(card(approvesOffline = false), "1250"))
    }
}
