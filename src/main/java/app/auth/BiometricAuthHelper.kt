/*
 * Wraps the AndroidX BiometricPrompt for one activity. Construction builds the prompt, its
 * callback and the dialog text, and authenticate() then shows the dialog. Each outcome is passed
 * on to the AuthCallback delegate, and errors and rejected attempts also show a short toast.
 */
package app.auth

import android.widget.Toast
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.baiduri.tap2pay.R
import java.util.concurrent.Executor

class BiometricAuthHelper(private var activity: FragmentActivity, private var delegate: AuthCallback) {

    private lateinit var executor: Executor
    private lateinit var biometricPrompt: BiometricPrompt
    private lateinit var promptInfo: BiometricPrompt.PromptInfo

    init {
        setupBiometricPrompt()
    }

    /**
     * Relies on init having run setupBiometricPrompt(); calling setup again replaces the prompt
     * and its callback.
     */
    fun authenticate() {
        biometricPrompt.authenticate(promptInfo)
    }

    fun setupBiometricPrompt() {
        // The main executor makes the delegate calls and the toasts run on the UI thread.
        executor = ContextCompat.getMainExecutor(activity)

        biometricPrompt = BiometricPrompt(activity, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                delegate.onError()
                Toast.makeText(activity, errString.toString(), Toast.LENGTH_SHORT).show()
            }

            // A rejected attempt leaves the prompt open, so onFailure can fire several times
            // before a success or an error ends it.
            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                delegate.onFailure()
                Toast.makeText(activity, activity.getString(R.string.FINGER_PRINT_POPUP_ERROR), Toast.LENGTH_SHORT).show()
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                delegate.onSuccess()
            }
        })

        // Tapping the negative button arrives as onAuthenticationError, so a cancel reaches
        // delegate.onError().
        promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle(activity.getString(R.string.FINGER_PRINT_POPUP_TITLE))
                .setSubtitle(activity.getString(R.string.FINGER_PRINT_POPUP_SUBTITLE))
                .setNegativeButtonText(activity.getString(R.string.FINGER_PRINT_POPUP_BTN_CANCEL))
                .build()
    }

    interface AuthCallback {
        fun onSuccess()
        fun onFailure()
        fun onError()
    }
}
