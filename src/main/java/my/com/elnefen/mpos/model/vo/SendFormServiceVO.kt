/*
 * Wraps a SendFormVO inside a ServiceVO, and the field stays null until a caller sets it.
 */
package my.com.elnefen.mpos.model.vo

class SendFormServiceVO: ServiceVO() {
    var sendFormVO: SendFormVO? = null
}
