/*
 * Collects a recipient, subject and body, then sends them as a mailto intent.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.net.Uri

/** Builds a mail and hands it to the user's mail app. */
class MailBuilder private constructor(private val activity: Activity) {
    private var to = ""
    private var subject = ""
    private var body = ""

    fun to(address: String) = apply { to = address }
    fun subject(text: String) = apply { subject = text }
    fun body(text: String) = apply { body = text }

    fun send() {
        // The address goes into the mailto uri, while the subject and body travel as extras.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$to"))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, body)
        // Throws ActivityNotFoundException when no installed app handles mailto.
        activity.startActivity(intent)
    }

    companion object {
        fun with(activity: Activity) = MailBuilder(activity)
    }
}
