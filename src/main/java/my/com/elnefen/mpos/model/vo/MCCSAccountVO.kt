package my.com.elnefen.mpos.model.vo

/**
 * Holds a read-only, nullable account ID and name. Both start as null.
 */
class MCCSAccountVO {

    val accountID: String? = null
    val accountName: String? = null
}
