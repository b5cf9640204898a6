/*
 * One navigation entry. short defaults to label, and make builds the destination Screen when it is
 * called.
 */
package tv.belvavio.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class NavItem(val key: String, val label: String, val icon: ImageVector,
                            val short: String = label, val make: () -> Screen)
