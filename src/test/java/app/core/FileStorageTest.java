/*
 * Checks that FileStorage's index follows the library when its location changes in the settings,
 * and that a fresh instance still reads it. The test stores a file with its hash and points
 * externalStorageLocation at a temporary folder. It then reloads the settings, waits for the file
 * to appear there, rebuilds the singleton and checks validity again.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import uk.org.galrivio.xmds.HashUtil;
import uk.org.galrivio.xmds.PlayerSettings;

/** The library: what was stored stays valid when the library moves and after a restart. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FileStorageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void libraryMovesWithItsIndex() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // An instance left by another test is unregistered from the EventBus so it does not react
        // to this test's settings changes.
        if (FileStorage.instance != null) {
            EventBus.getDefault().unregister(FileStorage.instance);
        }
        FileStorage.instance = null;
        PlayerSettings.libraryPath = null;
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Loads settings with libraryPath cleared, so the library starts in its default place.
        PlayerSettings.load(p, ctx, true);
        FileStorage storage = FileStorage.getInstance(ctx);
        byte[] data = "picture".getBytes(StandardCharsets.UTF_8);
        Files.write(FileStorage.getFile(ctx, "pic.png").toPath(), data);
        // Records the file with the hash of its bytes, which isValid() checks later.
        storage.addFile("pic.png", HashUtil.bytesHash(data));

        // The library location is chosen in the settings, which load at once.
        File external = tmp.newFolder("sd");
        p.edit().putString("externalStorageLocation", external.getAbsolutePath()).commit();
        PlayerSettings.load(p, ctx, true);
        // The expected new path is the app's files folder under Android/data inside the chosen
        // location.
        File moved = new File(external, "Android/data/" + ctx.getPackageName() + "/files/pic.png");
        // The move is polled for up to 50 × 100 ms = 5 s.
        for (int i = 0; i < 50 && !moved.exists(); i++) {
            Thread.sleep(100);
        }
        assertEquals(moved.getCanonicalPath(), FileStorage.getFile(ctx, "pic.png").getCanonicalPath());
        assertTrue(storage.isValid(ctx, "pic.png"));

        // After a restart the library still knows the file.
        EventBus.getDefault().unregister(storage);
        // Clearing the singleton after unregistering makes getInstance() build a new FileStorage,
        // which has to read the index back.
        FileStorage.instance = null;
        assertTrue(FileStorage.getInstance(ctx).isValid(ctx, "pic.png"));
        // A file that was never added is not valid.
        assertFalse(FileStorage.getInstance(ctx).isValid(ctx, "other.png"));
    }
}
