/*
 * Tells whether a surcharge value is a percentage, a fixed amount or unknown.
 */
package my.com.elnefen.mpos.model.vo

enum class SurchargeType {
    SurchargeTypeUnknown, SurchargeTypePercentage, SurchargeTypeAmount;
}
