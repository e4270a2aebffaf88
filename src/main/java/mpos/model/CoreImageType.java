/*
 * Pairs two image kinds with the string each one carries in value: SHOP_LOGO and SHOP_IMAGE.
 */
package mpos.model;

public enum CoreImageType {
   CoreImageTypeShopLogo("SHOP_LOGO"),
   CoreImageTypeShopImage("SHOP_IMAGE");

   public String value;

   CoreImageType(String value) {
      this.value = value;
   }

   public String getValue() {
      return this.value;
   }
}
