/*
 * Card entry methods a reader may handle, with no codes or labels attached. ReaderPaymentTypeAll
 * is a fourth constant beside the three specific ones and is not computed from them here.
 */
package payment;

public enum ReaderPaymentType {
    //Contact
    ReaderPaymentTypeContact,
    //Contactless
    ReaderPaymentTypeContactless,
    //Magstripe
    ReaderPaymentTypeMagstripe,

    ReaderPaymentTypeAll,
    ;

    public static ReaderPaymentType[] allTypes() {
        return new ReaderPaymentType[]
                {
                        ReaderPaymentTypeContact,
                        ReaderPaymentTypeContactless,
                        ReaderPaymentTypeMagstripe,

                        ReaderPaymentTypeAll
                };
    }

}
