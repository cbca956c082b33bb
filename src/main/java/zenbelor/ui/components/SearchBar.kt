package zenbelor.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.resources.formatResource
import com.calvelia.nfresponder.apis.R

/**
 * Top bar of the ad-hoc group search screens: a back arrow and the screen title.
 */
@Composable
fun SearchBar(onBack: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(id = R.drawable.ic_navigation_open),
            contentDescription = "Back",
            modifier = Modifier
                .size(24.dp)
                .clickable(interactionSource = null, indication = null, onClick = onBack),
            tint = Color.Unspecified,
        )
        Spacer(modifier = Modifier.width(16.dp))
        Text(
            text = formatResource(R.string.ad_hoc_group),
            modifier = Modifier.weight(1f),
            color = Color(0xFF00A6D0),
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
