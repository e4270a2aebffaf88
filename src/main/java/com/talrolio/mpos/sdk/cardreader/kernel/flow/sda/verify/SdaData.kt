/*
 * Takes the application file locators, the SDA tag list and the AIP content from the processing
 * data. From them it lazily derives two values: the bytes signed for offline data authentication
 * and the AIP value that goes with them. For signedData, each locator with a positive ODA record
 * count contributes its first odaRecordCount records. For aipValue, the AIP is returned only when
 * the SDA tag list names exactly the AIP tag. Each lazy value is computed once, on first access.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.sda.verify

import com.talrolio.mpos.sdk.cardreader.kernel.flow.filelocator.ApplicationFileLocator
import com.talrolio.mpos.sdk.core.emv.tlv.Tag
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.talrolio.mpos.sdk.core.extensions.hexToByteArray
import com.talrolio.mpos.sdk.core.extensions.tlv.ByteArrayBuilder
import com.talrolio.mpos.sdk.core.extensions.unsafeLazy
import com.talrolio.mpos.sdk.transaction.processing.ProcessingData

class SdaData private constructor(
    internal val records: List<ApplicationFileLocator>,
    internal val sdaTlv: Tlv?,
    internal val aip: ByteArray?
) {

    /**
     * The primary constructor is private, so outside code can only create an instance from
     * ProcessingData.
     */
    constructor(data: ProcessingData) : this(
        records = data.applicationFileLocators,
        sdaTlv = data.sdaTagList,
        aip = data.getTlv(Tag.APPLICATION_INTERCHANGE_PROFILE.tag)?.content
    )

    /**
     * Both ranges are inclusive, so SFI 10 falls in the low range, SFI 11 falls in the high range,
     * and SFI 0 or 31 falls in neither.
     */
    internal val lowRange = 1..10
    internal val highRange = 11..30

    /**
     * Records of files with SFI 1 to 10 are added as they are read, records of files with SFI 11 to 30
     * are wrapped in the read record response message template; records of any other file add nothing.
     */
    val signedData: ByteArray by unsafeLazy {
        with(ByteArrayBuilder()) {
            // Records are indexed from 0 to odaRecordCount minus 1. A locator holding fewer
            // records than that count throws IndexOutOfBoundsException, and a record with null
            // content throws at the !! operator.
            records.filter { it.readRecordParameter.odaRecordCount > 0 }
                .forEach { applicationFileLocator: ApplicationFileLocator ->
                    repeat(applicationFileLocator.readRecordParameter.odaRecordCount) { index: Int ->
                        var value = applicationFileLocator.records[index].tlv().content!!
                        // For example, a record from SFI 3 is appended as its bare content, while
                        // a record from SFI 12 is re-encoded under the template tag, so the
                        // template's tag and length bytes are signed as well.
                        value = when (applicationFileLocator.readRecordParameter.sfi) {
                            in lowRange -> value
                            in highRange -> Tlv(
                                Tag.READ_RECORD_RESPONSE_MESSAGE_TEMPLATE.tag,
                                value
                            ).toByteArray()
                            else -> ByteArray(0)
                        }

                        append(value)
                    }
                }
            build()
        }
    }

    val aipValue: ByteArray? by unsafeLazy {
        sdaTlv?.run {
            // A null sdaTlv skips this block and yields null. Any tag list whose content differs
            // from the AIP tag's bytes also yields null.
            if (content?.contentEquals(Tag.APPLICATION_INTERCHANGE_PROFILE.tag.hexToByteArray()) == true) {
                aip
            } else {
                null
            }
        }
    }
}
