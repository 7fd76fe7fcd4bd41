/*
 * Shadows Resources so that the call_letters string reads GHD, letting a test run the app as that
 * station's build while every other text lookup still reaches the real resources.
 */
package com.dallalor.android.source;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

//Test helper: the resources of the GHD station's build, whose call letters are GHD.
//Used with @Config(shadows = GhdStation.class).
@Implements(Resources.class)
public class GhdStation extends ShadowResources {

    @RealObject
    private Resources resources;

    @Implementation
    protected CharSequence getText(int id) {
        // Only the call_letters id is replaced; the @Direct reflector call reaches the unshadowed
        // getText, because calling resources.getText here would come back into this shadow method.
        return id == R.string.call_letters ? "GHD" : reflector(ResourcesReflector.class, resources).getText(id);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        CharSequence getText(int id);
    }
}
