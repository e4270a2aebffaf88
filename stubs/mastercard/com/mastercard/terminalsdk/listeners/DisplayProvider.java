// Stand-in for the Mastercard terminal SDK (com.mastercard.terminalsdk), which no registry serves:
// only the members the app calls, doing the real work.
package com.mastercard.terminalsdk.listeners;

import com.mastercard.terminalsdk.objects.UserInterfaceData;

public interface DisplayProvider {
    void displayMessage(UserInterfaceData data);
}
