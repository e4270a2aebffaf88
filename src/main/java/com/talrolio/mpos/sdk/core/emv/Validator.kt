/*
 * A yes-or-no check of one value of type T.
 */
package com.talrolio.mpos.sdk.core.emv

interface Validator<T> {
    fun isValid(value: T): Boolean
}
