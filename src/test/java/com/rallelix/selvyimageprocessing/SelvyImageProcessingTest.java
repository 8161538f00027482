/*
 * Checks that the native library loads and that the licence check answers under Robolectric. Tests
 * that need a fresh load first clear the private static load flag by reflection. The after-hook
 * calls init again, so each later test starts with the library loaded whatever the previous one
 * did.
 */
package com.rallelix.selvyimageprocessing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SelvyImageProcessingTest {

    private static void forgetLoad() {
        // The name must match the private field exactly, or reflection throws and every test that
        // calls this fails.
        ReflectionHelpers.setStaticField(SelvyImageProcessing.class, "mIsLibraryLoadSuccess", false);
    }

    @After
    public void loadAgain() {
        SelvyImageProcessing.init();
    }

    @Test
    public void initLoadsFromTheLibraryPath() {
        forgetLoad();
        SelvyImageProcessing.init();
        assertTrue(ReflectionHelpers.<Boolean>getStaticField(SelvyImageProcessing.class, "mIsLibraryLoadSuccess"));
        assertNotNull(SelvyImageProcessing.getVersion());
    }

    @Test
    public void loadLibraryLoadsFromAFolder() {
        forgetLoad();
        // A folder without the library gives false; the folder named by the native.dir system
        // property must then load.
        assertFalse(SelvyImageProcessing.loadLibrary("/nonexistent"));
        assertTrue(SelvyImageProcessing.loadLibrary(System.getProperty("native.dir")));
    }

    @Test
    public void licenceIsRefused() {
        // The test application's context is refused as a licence, yet an expiry date still comes
        // back.
        assertFalse(SelvyImageProcessing.isValidLicense(RuntimeEnvironment.getApplication()));
        assertNotNull(SelvyImageProcessing.getExpiredDate(RuntimeEnvironment.getApplication()));
    }
}
