package start;

import static org.junit.Assert.assertEquals;

import com.calvelia.nfresponder.apis.features.login.SignInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start: from the launcher, through the splash screen and its Play services check, to sign-in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startReachesSignIn() throws Exception {
        assertEquals(SignInActivity.class, AppStart.launch().getClass());
    }
}
