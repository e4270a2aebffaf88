package my.com.elnefen.mpos.model.vo

/**
 * Holds a nullable account ID and name. Both start as null.
 */
class MCCSAccountVO {

    var accountID: String? = null
    var accountName: String? = null
}
