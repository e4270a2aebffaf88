package app.pelrefen

import android.view.View

/**
 * Sets a [SafeClickListener] with its default interval on the view to help prevent spam clicks.
 *
 * @param onSafeClick A function of this view that will be called on a safe click.
 */
fun View.setOnSafeClickListener(onSafeClick: (View) -> Unit) {

    // Each call installs a new listener with the default 1000 ms interval, so throttling restarts.
    setOnClickListener(SafeClickListener {
        onSafeClick(it)
    })
}
