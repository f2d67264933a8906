package app.alveria;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.pm.ApplicationInfo;
import java.io.File;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part that a phone gives every app and Robolectric leaves unset: the folder of the
 * app's bundled .so files (java.library.path, the build's native folder: libalveria and the loader and X server stand-ins).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContext extends ShadowContextImpl {
    @RealObject Object real;

    @Implementation
    protected ApplicationInfo getApplicationInfo() {
        ApplicationInfo info = reflector(Real.class, real).getApplicationInfo();
        if (info.nativeLibraryDir == null) info.nativeLibraryDir = new File(System.getProperty("java.library.path")).getAbsolutePath();
        return info;
    }

    @ForType(className = ShadowContextImpl.CLASS_NAME)
    interface Real {
        @Direct
        ApplicationInfo getApplicationInfo();
    }
}
