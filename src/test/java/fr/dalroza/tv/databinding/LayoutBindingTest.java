/*
 * Inflates each listed view binding through a themed inflater and checks that it returns a root. A
 * binding fails to inflate when its layout lacks a view the binding requires or holds it with
 * another type. A layout left out of the list is not checked.
 */
package fr.dalroza.tv.databinding;

import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import androidx.viewbinding.ViewBinding;

import fr.dalroza.tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.function.Function;

/** Each layout holds every view its binding binds, with the binding's view types. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutBindingTest {

    @Test
    public void everyLayoutInflatesThroughItsBinding() {
        // Inflates under the app theme so that theme attributes used by the layouts resolve during
        // inflation.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_LaFormule);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Each entry is a binding's static inflate(LayoutInflater), taken as a function so all
        // twelve layouts share one loop.
        List<Function<LayoutInflater, ViewBinding>> bindings = List.of(
                ActivityAppUpdateBinding::inflate, ActivityChannelListBinding::inflate,
                ActivityMainBinding::inflate, ActivityModernPlayerBinding::inflate,
                ActivityPlayerBinding::inflate, ActivityPortalBinding::inflate, ActivitySeriesDetailBinding::inflate,
                ItemCategoryBinding::inflate, ItemChannelBinding::inflate, ItemEpisodeBinding::inflate,
                ItemSeasonHeaderBinding::inflate, Player35ControllerBinding::inflate);
        for (Function<LayoutInflater, ViewBinding> inflate : bindings) {
            // A missing or mistyped view makes inflate throw, so the test fails before the
            // assertion on the root.
            assertNotNull(inflate.apply(inflater).getRoot());
        }
    }
}
