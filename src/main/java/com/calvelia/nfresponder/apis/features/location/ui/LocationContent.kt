/*
 * Shows a column of two label-and-value rows fed by a LocationViewModel. On first composition it
 * runs the view model's allowed check with the current Android context. Both rows read the view
 * model's MutableState values, so writes from checkAllowed or useNewLocation make Compose redraw
 * the shown text. The second row's button calls useNewLocation through resetLocation, and the
 * first row's button is wired to noOp.
 */
package com.calvelia.nfresponder.apis.features.location.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Refresh

@Composable
fun LocationContent(
    viewModel: LocationViewModel ,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Keyed on Unit, so the check runs once when this composable enters composition, not on each
    // recomposition; the lambda hands over the context only when the view model calls it.
    LaunchedEffect( Unit ) {
        viewModel.checkAllowed ( getContext = {context} )
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(vertical = 0.dp, horizontal = 8.dp)
        ,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        Spacer(modifier = Modifier.height(20.dp))
        // The Boolean is shown as "true" or "false", and it reads "false" until the launched check
        // sets it.
        ActionRow(
            text = "Is allowed to send location",
            value = viewModel.allowed.value.toString(),
            icon = Icons.AutoMirrored.Filled.ArrowForward,
            action = ::noOp
                )
        Spacer(modifier = Modifier.height(20.dp))
        // location starts as an empty string, so the value line stays blank until the button is
        // tapped.
        ActionRow(
            text = "Get Location",
            value = viewModel.location.value.toString(),
            icon = Icons.AutoMirrored.Filled.ArrowForward,
            action = { resetLocation(viewModel = viewModel) }
        )


    }//column
}

/**
 * Puts the label above the value on the left of a full-width, 56 dp high row, followed by an icon
 * button that runs action when tapped.
 */
@Composable
fun ActionRow(
    modifier: Modifier = Modifier,
    text: String,
    value: String = "",
    icon: ImageVector = Icons.Filled.Refresh,
    action: () -> Unit
) {

    Row(
        modifier = modifier.fillMaxWidth().height(56.dp),
        verticalAlignment = Alignment.CenterVertically){

        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
                   ){
            Text(
                text = text, color = Color.Black, style = MaterialTheme.typography.body2
            )
            Text(
                text = value,
                color = Color.Black,
                style = MaterialTheme.typography.h3
            )
        }


        IconButton(
            onClick = action
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = Color.Black,
            )
        }
    }
}

private fun noOp() {

}

private fun resetLocation(viewModel: LocationViewModel) {
    viewModel.useNewLocation()
}
