/*
 * Holds one Android Activity reference in a read-only property.
 */
package debugmenu

import android.app.Activity

class ActivityHolder(val activity: Activity)
