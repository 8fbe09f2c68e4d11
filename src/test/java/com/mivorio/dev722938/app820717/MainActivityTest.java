/*
 * Starts the launcher and checks that it lists exactly the 22 screen titles in order, with an
 * adapter that shows each of them. A second test parses the app manifest for Glide modules and
 * expects GlideConfiguration to be the only one.
 */
package com.mivorio.dev722938.app820717;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Starts the app at its launcher and prints what it lists.
     */
    @Test
    public void launcherListsTheScreens() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListAdapter adapter = ((ListView) launcher.findViewById(R.id.screens)).getAdapter();

        // The output is for reading only; the assertions compare screenTitles and the adapter
        // count.
        System.out.println("Launcher: " + launcher.getTitle());
        for (int i = 0; i < adapter.getCount(); i++) {
            System.out.println("  " + adapter.getItem(i));
        }
        // Order matters, since screen harnesses locate a screen by the index of its title in this
        // list.
        assertEquals(Arrays.asList("Audio 345608", "Audio 346109", "Audio 348016", "Audio 348019", "Audio 348020", "Audio 348306", "Audio 348316", "Audio 348335", "Audio 348364", "Audio 348391", "Audio 348447", "Audio 348599", "Audio 348640", "Audio 348658", "Audio 348676", "Audio 348747", "Audio 348793", "Audio 349929", "Audio 354062", "Audio 354063", "Audio 354080", "Audio 354098"),
                launcher.screenTitles);
        assertEquals(launcher.screenTitles.size(), adapter.getCount());
    }

    @Test
    public void glideModuleIsRegistered() {
        // Glide's ManifestParser builds a module from each GlideModule meta-data entry in the
        // application manifest.
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }
}
