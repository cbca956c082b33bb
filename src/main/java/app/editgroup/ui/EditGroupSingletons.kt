/*
 * Holds the fixed Text lambdas used on the edit-group screen. Each one is created once, when the
 * object is first initialised, and the same instance is handed to every caller.
 */
package app.editgroup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Extracted composable lambdas for the Edit Group screen
 */
internal object EditGroupSingletons {
    /**
     * The RowScope receiver lets it fill a button's row content. It shows a 17sp label in red.
     */
    val deleteButtonContent: @Composable RowScope.() -> Unit = {
        Text("Delete Group", color = Color.Red, fontSize = 17.sp, fontWeight = FontWeight.Normal)
    }

    /**
     * Row content at the same 17sp size as the delete label, in a fixed blue.
     */
    val dismissButtonContent: @Composable RowScope.() -> Unit = {
        Text("Dismiss", color = Color(0xFF007AFF), fontSize = 17.sp, fontWeight = FontWeight.Normal)
    }

    val confirmButtonContent: @Composable () -> Unit = {
        Text("Confirm Changes", color = Color.Black, fontSize = 22.sp, fontWeight = FontWeight.Normal)
    }

    /**
     * Prompt text for the delete confirmation, the smallest of the four at 15sp.
     */
    val confirmDialogContent: @Composable () -> Unit = {
        Text("Are you sure you want to delete this group?", color = Color.Black, fontSize = 15.sp, fontWeight = FontWeight.Normal)
    }
}
