/*
 * Models an app update as absent, downloading with a version and progress, or ready with notes and
 * an APK file.
 */
package tv.belvavio.app.ui

import java.io.File

internal sealed interface UpdateState {
    data object None : UpdateState
    data class Downloading(val version: String, val progress: Float) : UpdateState
    data class Ready(val version: String, val notes: String, val apk: File) : UpdateState
}
