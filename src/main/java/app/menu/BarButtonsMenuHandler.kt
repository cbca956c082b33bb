/*
 * Inflates the bar_buttons_menu resource into the given menu, then strips restricted items through
 * the base class; all listener wiring, icon refresh and item handling come from BaseMenuHandler.
 */
package app.menu

import android.view.Menu
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.ui.screens.navigators.Navigators
import androidx.appcompat.app.AppCompatActivity

class BarButtonsMenuHandler(hostingActivity: AppCompatActivity, navigators: Navigators) :
        BaseMenuHandler(hostingActivity, navigators) {

    public override fun inflateMenu(menu: Menu): Boolean {
        activity.menuInflater.inflate(R.menu.bar_buttons_menu, menu)
        removeRestrictedItems(menu)
        return true
    }
}
