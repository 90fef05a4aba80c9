package uk.org.galrivio.player;

import static org.junit.Assert.assertNotNull;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlayerStartTest {

    @Test
    public void playerComesUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ActivityController<Player> controller = Robolectric.buildActivity(Player.class).setup();
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            Thread.sleep(200);
        }
        assertNotNull(controller.get());
    }
}
