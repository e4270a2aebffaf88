package com.pelvinex

import app.sensory.Languages
import kotlin.reflect.KProperty1

/**
 * An enumeration of possible texts displayed on the checkmark tick.
 *
 */
enum class CheckmarkTextOption(val mapValue: KProperty1<Languages.TextOptionData, String>) {
    /**
     * `Approve`
     */
    APPROVE(Languages.TextOptionData::approve),
    /**
     * `Success`
     */
    SUCCESS(Languages.TextOptionData::success),
    /**
     * `Complete`
     */
    COMPLETE(Languages.TextOptionData::complete),

}
