package build;

import android.app.Application;
import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** The resources that the build makes with aapt are the ones that Robolectric loads, under every R package. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcePipelineTest {

    @Test
    public void appAndLibraryResourcesResolve() {
        Context context = ApplicationProvider.getApplicationContext();
        assertEquals(com.calvelia.nfresponder.apis.R.string.app_name, com.pelberen.sdk.R.string.app_name);
        assertNotEquals("", context.getString(com.calvelia.nfresponder.apis.R.string.app_name));
        assertNotEquals(0, context.getResources().getIdentifier("abc_action_bar_title_item", "layout", context.getPackageName()));
    }
}
