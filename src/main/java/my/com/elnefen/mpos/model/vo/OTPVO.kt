/*
 * Extends ServiceVO with a single nullable otp string.
 */
package my.com.elnefen.mpos.model.vo

class OTPVO : ServiceVO()
{
    var otp: String? = null
}
