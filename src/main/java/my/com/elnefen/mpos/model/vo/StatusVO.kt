package my.com.elnefen.mpos.model.vo

/**
 * Status of an application result: the server's code as a number, and its message.
 */
class StatusVO {
    var code: Int = 0
    var message: String? = null
}
