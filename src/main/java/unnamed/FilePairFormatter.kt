/*
 * Builds a one-line description of a file transfer, appending the target path and the operation
 * only when they are present.
 */
package unnamed

import java.io.File

object FilePairFormatter {

    fun formatTransfer(file: File?, path: File?, operation: String?): String {
        // A null file throws from !!. Example: a.txt, b and copy give "a.txt -> b: copy".
        return formatTransferMessage(file!!, path, operation)
    }

    fun formatTransferMessage(file: File, path: File?, operation: String?): String {
        val sb = StringBuilder(file.toString())
        path?.let {
            sb.append(" -> $it")
        }
        operation?.let {
            sb.append(": $it")
        }

        return sb.toString()
    }
}
