/*
 * Open ServiceVO subclass carrying one LogonVO, starting null.
 */
package my.com.elnefen.mpos.model.vo

open class LogonServiceVO : ServiceVO() {
    var logonModelVO: LogonVO? = null
}
