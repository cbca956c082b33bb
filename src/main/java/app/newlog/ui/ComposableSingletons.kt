package app.newlog.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.s_2
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.applanga.android.a_2
import com.calvelia.nfresponder.apis.R
import g1.v_2
import r2.d0_2
import r2.f0_2

/**
 * Lambdas are held as object values so each is created once and shared across compositions.
 */
object ComposableSingletons {
    val saveButtonContent: @Composable v_2.() -> Unit = {
        Text(
            text = a_2.b(R.string.save),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            color = d0_2.b.j(),
            fontSize = 16.sp,
            fontWeight = s_2.b.d(),
        )
    }

    /**
     * Same padding, size and weight as the save label; only text and colour differ.
     */
    val cancelButtonContent: @Composable v_2.() -> Unit = {
        Text(
            text = a_2.b(R.string.cancel),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            color = f0_2.c(0xFF29A3CC),
            fontSize = 16.sp,
            fontWeight = s_2.b.d(),
        )
    }
}
