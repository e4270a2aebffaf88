/*
 * Holds a terminal application's identifiers and key fields, plus an EppTierVO list that starts
 * empty rather than null.
 */
package my.com.elnefen.mpos.model.vo

class ApplicationTerminalVO {
    var applicationDescription: String? = null
    var applicationName: String? = null
    var cipheredPINKey: String? = null
    var keyCheckValue: String? = null
    var merchantID: String? = null
    var terminalID: String? = null
    var eppTierList: MutableList<EppTierVO> = mutableListOf()
}
