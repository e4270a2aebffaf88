/*
 * Names three server kinds, with nothing beyond their ordinals.
 */
package mpos.model;

public enum SSServerType {
   SSServerTypeDefault,
   SSServerTypeCoupon,
   SSServerTypeMME;
}
