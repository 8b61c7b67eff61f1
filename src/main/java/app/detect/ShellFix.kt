/*
 * Builds fix responses that launch either a direct command or a /bin/sh script in a working
 * directory, and quotes shell words.
 */
package app.detect

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.FixResponse

object ShellFix {

    /**
     * The first word is the program and the rest are its arguments; an empty command makes first()
     * throw.
     */
    fun fixForCommand(key: String, dir: String, vararg command: String): FixResponse = FixResponse(
        key = key,
        command = command.joinToString(" "),
        config = RunConfigurationRequest(
            key = key,
            launch = RunLaunch(command = command.first(), args = command.drop(1)),
            workingDir = PathUtils.toWorkingDir(dir),
        ),
    )

    /**
     * set -e stops the script at its first failing command.
     */
    fun fixForShell(key: String, dir: String, script: String): FixResponse = FixResponse(
        key = key,
        command = script,
        config = RunConfigurationRequest(
            key = key,
            launch = RunLaunch(kind = "shell", shell = "/bin/sh", script = "set -e\n$script"),
            workingDir = PathUtils.toWorkingDir(dir),
        ),
    )

    private val safeChars = (('a'..'z') + ('A'..'Z') + ('0'..'9') + listOf('-', '_', '.', '/', ':', '@', '+', '=')).toSet()

    /**
     * Empty text, or text with any unsafe character, is single-quoted, with each ' becoming '\'';
     * for example, it's gives 'it'\''s'.
     */
    fun shellQuote(text: String): String = if (text.isNotEmpty() && text.all { it in safeChars }) {
        text
    } else {
        "'" + text.replace("'", "'\\''") + "'"
    }
}
