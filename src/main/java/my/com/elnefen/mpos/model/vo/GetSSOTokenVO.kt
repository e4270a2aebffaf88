/*
 * ServiceVO subclass carrying values for an SSO token request.
 */
package my.com.elnefen.mpos.model.vo

class GetSSOTokenVO : ServiceVO() {
    var userPIN: String?=null
    var notificationToken: String?=null
    var developerID:String?=null
}
