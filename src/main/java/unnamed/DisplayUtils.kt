/*
 * Converts dp to pixels by screen density; 16dp at density 2 gives 32px.
 */
package unnamed

import android.content.Context

object DisplayUtils {
    fun dpToPx(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density
}
