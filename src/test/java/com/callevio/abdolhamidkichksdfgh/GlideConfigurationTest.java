/*
 * Checks that Glide's manifest parser finds exactly one module, GlideConfiguration, and that once
 * Glide is built its private decodeFormat field, read by reflection, holds PREFER_ARGB_8888.
 */
package com.callevio.abdolhamidkichksdfgh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideLoadsTheModuleFromTheManifest() throws Exception {
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);

        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        // Glide.get builds the singleton, applying the manifest module, before the field is read.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(RuntimeEnvironment.getApplication())));
    }
}
