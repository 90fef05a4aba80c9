/*
 * Plays a layout's video widget with each engine the player picks: exoplayer as PlayerVideoWidget,
 * videoview as UriMedia on a TextureView, the default engine as PooledExoVideoMedia on a
 * PooledPlayer from PlayerPool, and VideoMedia when the device control is an AminoDeviceControl.
 * setUp registers one 3-byte file with the Robolectric media shadows as a 4 s, 1440x1080 film, so
 * every engine reads the same metadata. Time moves only when the test idles the main looper. setUp
 * clears the fault list and the file storage. tearDown puts back the static engine choice, the
 * video view setting and the device control.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.media3.exoplayer.ExoPlayerImpl;

import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.SystemClock;
import android.view.TextureView;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import app.amino.AminoDeviceControl;
import app.core.FileStorage;
import app.core.Layout;
import app.core.LayoutRegion;
import app.core.Region;
import app.core.ScheduleItem;
import app.core.SceneLayout;
import app.device.DeviceUtils;
import uk.org.galrivio.log.FaultManager;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.PlayerSettings;

/**
 * A video widget of each engine that createWidget selects is built from a layout file, played on
 * its stand-in player and expired by its region as the display does it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class BaseVideoMediaTest {
    private Player player;
    private Layout layout;
    private AbsoluteLayout scene;
    /**
     * The film's data source as the MediaPlayer shadow keys it, kept so a test can change its
     * media info later.
     */
    private DataSource film;

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        FaultManager.getInstance().faults.clear();
        FileStorage.instance = null;
        player = Robolectric.buildActivity(Player.class).get();
        scene = new AbsoluteLayout(player);
        // a 1440x1080 film of 4 s
        File file = FileStorage.getFile(player, "film.mp4");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        film = DataSource.toDataSource(player, Uri.parse("file://" + file.getAbsolutePath()));
        // 4000 ms long, ready 100 ms after prepare is called.
        ShadowMediaPlayer.addMediaInfo(film, new ShadowMediaPlayer.MediaInfo(4000, 100));
        ShadowMediaMetadataRetriever.addMetadata(film, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1440");
        ShadowMediaMetadataRetriever.addMetadata(film, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        // Registered again under the plain path, the key the extractor shadow is looked up with.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getAbsolutePath()), MediaFormat.createVideoFormat("video/avc", 1440, 1080), new byte[0]);
    }

    @After
    public void tearDown() {
        if (layout != null) {
            for (LayoutRegion region : layout.regions) {
                region.stop();
            }
        }
        PlayerSettings.videoEngine = "default";
        PlayerSettings.useSurfaceVideoView = true;
        DeviceUtils.deviceControl = null;
    }

    /** Builds layout 9 with one 960x540 region holding one video, and starts it. */
    private MediaWidget play(int duration, String uri) throws Exception {
        String xlf = "<layout width=\"1920\" height=\"1080\" bgcolor=\"#000\"><region id=\"1\" width=\"960\" height=\"540\" top=\"0\" left=\"0\">"
                + "<media id=\"7\" type=\"video\" render=\"native\" duration=\"" + duration + "\"><options><uri>" + uri
                + "</uri></options></media></region></layout>";
        Files.write(FileStorage.getFile(player, "9.xlf").toPath(), xlf.getBytes("UTF-8"));
        layout = new Layout(player, new Region(0, 0, 1920, 1080), ScheduleItem.forLayout(9), new SceneLayout(scene));
        layout.constructFromFile();
        MediaWidget video = layout.regions.get(0).media.get(0);
        // A widget without content is returned unstarted, so a test can check hasContent for a
        // missing file.
        if (video.hasContent()) {
            layout.start();
            idle(0);
        }
        return video;
    }

    private boolean expired() {
        return layout.regions.get(0).ready;
    }

    private void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** The film at its aspect in the 960x540 region: 720x540, centred. */
    private static void assertPlacedAtAspect(View view) {
        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
        // 1440x1080 is 4:3 and the 540-high region limits it, so the width is 540 × 4 / 3 = 720
        // and x is (960 − 720) / 2 = 120.
        assertEquals(720, params.width);
        assertEquals(540, params.height);
        assertEquals(120, params.x);
        assertEquals(0, params.y);
    }

    @Test
    public void exoPlayerEnginePlaysTheFileAndExpiresAfterItsDuration() throws Exception {
        PlayerSettings.videoEngine = "exoplayer";
        PlayerVideoWidget video = (PlayerVideoWidget) play(3, "film.mp4");
        // 200 ms covers the 100 ms prepare delay, after which playback has begun.
        idle(200);
        assertTrue(video.videoStarted);
        ExoPlayerImpl exo = (ExoPlayerImpl) video.videoPlayer;
        assertTrue(exo.isPlaying());
        assertPlacedAtAspect(video.getView());
        // a second create is refused: one player, one view
        int views = scene.getChildCount();
        // Calling the create step again must neither make a second player nor add a view.
        video.createExoView();
        assertSame(exo, video.videoPlayer);
        assertEquals(views, scene.getChildCount());
        // Duration 3 s: at 200 + 2700 = 2900 ms the region is still running, and by 3100 ms it has
        // moved on.
        idle(2700);
        assertFalse(expired());
        idle(200);
        assertTrue(expired());
        layout.regions.get(0).stop();
        // Stopping the region stops playback.
        assertFalse(exo.isPlaying());
    }

    @Test
    public void exoPlayerWidgetWithoutADurationEndsWithTheFilm() throws Exception {
        PlayerSettings.videoEngine = "exoplayer";
        PlayerVideoWidget video = (PlayerVideoWidget) play(0, "film.mp4");
        idle(200);
        assertTrue(video.videoStarted);
        // With duration 0 the widget waits for the film: still running at 4000 ms and done by
        // 4300, which is the 4 s film plus its 100 ms start.
        idle(3800);
        assertFalse(expired());
        idle(300);
        assertTrue(expired());
        // a missing file is no content
        assertFalse(play(0, "none.mp4").hasContent());
    }

    @Test
    public void videoViewEnginePlaysOnItsTextureView() throws Exception {
        PlayerSettings.videoEngine = "videoview";
        PlayerSettings.useSurfaceVideoView = false;
        UriMedia video = (UriMedia) play(3, "film.mp4");
        // The view is a TextureVideoView that is also its own surface listener, as the casts below
        // rely on.
        TextureView view = (TextureView) video.getView();
        assertNotNull(view);
        // the window gives the view its surface
        ((TextureView.SurfaceTextureListener) view).onSurfaceTextureAvailable(new SurfaceTexture(0), 960, 540);
        idle(200);
        assertTrue(video.videoStarted);
        assertTrue(((com.sprylab.android.widget.TextureVideoView) view).isPlaying());
        // this player reports no picture size, so the video gets the whole region
        assertEquals(960, ((AbsoluteLayout.LayoutParams) view.getLayoutParams()).width);
        idle(2700);
        assertFalse(expired());
        idle(200);
        assertTrue(expired());
    }

    @Test
    public void pooledEnginePlaysOnAPooledPlayer() throws Exception {
        // The default engine yields a PooledExoVideoMedia.
        PooledExoVideoMedia video = (PooledExoVideoMedia) play(3, "film.mp4");
        idle(200);
        assertTrue(video.videoStarted);
        assertTrue(((ExoPlayerImpl) video.getExoPlayer()).isPlaying());
        assertPlacedAtAspect(video.getView());
        idle(2700);
        assertFalse(expired());
        idle(200);
        assertTrue(expired());
        // Read before stop, because afterwards the test needs this player to check that it went
        // back to the pool.
        PooledPlayer pooled = video.poolClaim.pooled;
        layout.regions.get(0).stop();
        // back in the pool for the next video, paused
        assertFalse(pooled.inUse);
        assertFalse(pooled.player.isPlaying());
        assertTrue(PlayerPool.pool.contains(pooled));
    }

    @Test
    public void startPutOffToALaterUptimeWaitsForItAfterTheDeviceSlept() throws Exception {
        // the pooled engine, then the exoplayer engine, each asked to start a second from now
        ShadowSystemClock.simulateDeepSleep(Duration.ofMinutes(1));
        PooledExoVideoMedia pooled = (PooledExoVideoMedia) play(3, "film.mp4");
        // pausedTime holds the start back until that uptime: not started at 200 ms, started by
        // 1200 ms.
        pooled.pausedTime = SystemClock.uptimeMillis() + 1000;
        idle(200);
        assertFalse(pooled.videoStarted);
        idle(1000);
        assertTrue(pooled.videoStarted);
        layout.regions.get(0).stop();
        PlayerSettings.videoEngine = "exoplayer";
        // The same check for the exoplayer engine, after the pooled widget's region has been
        // stopped.
        PlayerVideoWidget exo = (PlayerVideoWidget) play(3, "film.mp4");
        exo.pausedTime = SystemClock.uptimeMillis() + 1000;
        idle(200);
        assertFalse(exo.videoStarted);
        idle(1000);
        assertTrue(exo.videoStarted);
    }

    @Test
    public void videoThePlayerCannotReadEndsAtOnceAndIsBlacklisted() throws Exception {
        File file = FileStorage.getFile(player, "broken.mp4");
        Files.write(file.toPath(), new byte[]{1});
        // Every prepare of this file fails with an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(player, Uri.parse("file://" + file.getAbsolutePath())), new IOException("unreadable"));
        // With blacklisting on, the unreadable file is raised in FaultManager under its name.
        PlayerSettings.blacklistVideo = true;
        PooledExoVideoMedia video = (PooledExoVideoMedia) play(30, "broken.mp4");
        idle(200);
        assertTrue(video.prepareFailed);
        assertFalse(video.videoStarted);
        // The 30 s duration is not waited out: the region moves on within 1200 ms.
        idle(1000);
        assertTrue(expired());
        assertTrue(FaultManager.isFaultActive("broken.mp4"));
    }

    @Test
    public void videoThatNeverGetsReadyIsDroppedAlsoWhenPlayedAgain() throws Exception {
        PooledExoVideoMedia video = (PooledExoVideoMedia) play(3, "film.mp4");
        // an overlay: its region plays the video again when it ends
        layout.layoutNode.hasSuffix = true;
        idle(200);
        assertTrue(video.videoStarted);
        // from now on the decoder never gets ready
        ShadowMediaPlayer.addMediaInfo(film, new ShadowMediaPlayer.MediaInfo(4000, -1));
        // By 3200 ms the first 3 s play is over and the replay has begun, but with no ready
        // decoder videoStarted stays false.
        idle(3000);
        assertTrue(video.started);
        assertFalse(video.videoStarted);
        // Read now, while the widget still holds its claim, so the test can later check that this
        // player left the pool.
        PooledPlayer pooled = video.poolClaim.pooled;
        idle(5100);
        // the start check gives up on it and drops its player
        assertFalse(PlayerPool.pool.contains(pooled));
    }

    @Test
    public void aminoEnginePlaysThroughTheBoxSdk() throws Exception {
        // An Amino control makes the player build a VideoMedia, which plays through player2.
        DeviceUtils.deviceControl = new AminoDeviceControl(player.getApplicationContext());
        VideoMedia video = (VideoMedia) play(3, "film.mp4");
        idle(200);
        assertTrue(video.videoStarted);
        assertTrue(video.player2.getPlaybackInfo().playing);
        idle(2700);
        assertFalse(expired());
        idle(200);
        assertTrue(expired());
    }
}
