/*
 * Builds a package-specific broadcast action name once, when the companion first loads.
 */
package app.setup

import my.com.elnefen.mpos.SSMPOSApp

class FocusChangedAction {
    companion object {
        var focusChangedAction: String = SSMPOSApp.getActiveContext().packageName +
                "_Background_Handler_Focus_Changed_Intent"
            private set
    }
}
