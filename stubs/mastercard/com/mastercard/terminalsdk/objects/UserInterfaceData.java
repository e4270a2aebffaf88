// Stand-in for the Mastercard terminal SDK (com.mastercard.terminalsdk), which no registry serves:
// only the members the app calls, doing the real work.
package com.mastercard.terminalsdk.objects;

/** A user interface request from the kernel: which message, in which reader status. */
public class UserInterfaceData {

    public enum UIRDMessageID {
        APPROVED("Approved"),
        NOT_AUTHORISED("Not authorised"),
        PRESENT_CARD("Present card"),
        PROCESSING("Processing"),
        CARD_READ_OK_REMOVE_CARD("Card read OK, please remove card"),
        TRY_ANOTHER_CARD("Please insert or swipe card"),
        SEE_PHONE("See phone for instructions"),
        CLEAR_DISPLAY("");

        private final String message;

        UIRDMessageID(String message) {
            this.message = message;
        }

        public String getUIRDMessage() {
            return message;
        }
    }

    public enum UIRDStatus { NOT_READY, IDLE, READY_TO_READ, PROCESSING, CARD_READ_SUCCESSFULLY, PROCESSING_ERROR }

    private final UIRDMessageID messageIdentifier;
    private final UIRDStatus status;

    public UserInterfaceData(UIRDMessageID messageIdentifier, UIRDStatus status) {
        this.messageIdentifier = messageIdentifier;
        this.status = status;
    }

    public UIRDMessageID getMessageIdentifier() {
        return messageIdentifier;
    }

    public UIRDStatus getStatus() {
        return status;
    }
}
