/*
 * Replaces FileProvider.getUriForFile under Robolectric. Each call empties FileProvider's static
 * cache of roots, then runs the real method, which builds the roots again from the given context.
 */
package host;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.Map;

/**
 * The host's part: Robolectric gives each test its own external storage folder, while
 * FileProvider keeps the roots it read first for as long as the process lives (a device's never
 * move). The roots are read afresh for each file handed out.
 */
@Implements(FileProvider.class)
public class ShadowFileProvider {

    @Implementation
    protected static Uri getUriForFile(Context context, String authority, File file) {
        // The cache is reached through the private static field sCache; ReflectionHelpers throws
        // if the field is not there, so that name has to match the library's.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // directlyOn runs FileProvider's own code rather than this shadow, so the call does not
        // come back here.
        return Shadow.directlyOn(FileProvider.class, "getUriForFile",
                ClassParameter.from(Context.class, context),
                ClassParameter.from(String.class, authority),
                ClassParameter.from(File.class, file));
    }
}
