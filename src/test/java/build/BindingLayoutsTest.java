package build;

import android.app.Application;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Each view binding class in the build inflates its layout, and its bind() finds every view that it binds. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BindingLayoutsTest {

    @Test
    public void everyBindingInflatesItsLayout() throws Exception {
        Path sources = Paths.get("src/main/java");
        Set<String> leftOut = Files.readAllLines(Paths.get("build/excluded-sources.txt")).stream().collect(Collectors.toSet());
        List<String> bindings;
        try (Stream<Path> files = Files.walk(sources)) {
            bindings = files.map(p -> sources.relativize(p).toString())
                    .filter(p -> p.matches(".*Binding\\.(java|kt)") && !leftOut.contains(p))
                    .collect(Collectors.toList());
        }
        Context themed = new ContextThemeWrapper(ApplicationProvider.getApplicationContext(),
                com.calvelia.nfresponder.apis.R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(themed);
        List<String> failures = new ArrayList<>();
        int inflated = 0;
        for (String file : bindings) {
            Class<?> binding = Class.forName(file.replaceAll("\\.(java|kt)$", "").replace('/', '.'));
            Method inflate;
            try {
                inflate = binding.getMethod("inflate", LayoutInflater.class, ViewGroup.class, boolean.class);
            } catch (NoSuchMethodException bindOnly) {
                continue;
            }
            try {
                inflate.invoke(null, inflater, new FrameLayout(themed), false);
                inflated++;
            } catch (Exception e) {
                Throwable cause = e;
                while (cause.getCause() != null) cause = cause.getCause();
                // a layout that declares its child fragment by name inflates only inside its host screen (the
                // channels screen's, which ChannelsFromStartTest opens); everything else must inflate here
                if (String.valueOf(cause.getMessage()).startsWith("FragmentContainerView must be within a FragmentActivity")) continue;
                failures.add(binding.getSimpleName() + ": " + cause);
            }
        }
        assertTrue("no binding found", inflated > 20);
        assertEquals("", String.join("\n", failures));
    }
}
