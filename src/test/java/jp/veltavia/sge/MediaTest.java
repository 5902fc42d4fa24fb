/*
 * Plays movies, background music and sound effects from files written into the SGE file path, with
 * Robolectric's media shadows standing in for decoding. Movie results are events led by 14 and 13.
 * Show runs on its own thread while the test performs the surface callbacks itself. Sound-effect
 * loading is completed by telling the SoundPool shadow which paths finished loading.
 */
package jp.veltavia.sge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.FutureTask;

public class MediaTest extends SgeTestBase {
	private static final long MOVIE = 0x0000000d0000000eL;
	/**
	 * Registered with an IOException, so setting up this source fails.
	 */
	private static final String BAD = "http://127.0.0.1:1/bad.mp4";
	/**
	 * The only source given a 500 ms preparation delay; all sources report 1000 ms of duration.
	 */
	private static final String NET = "http://media.test/net.mp4";
	private String dir;

	@Before
	public void media() throws Exception {
		dir = sge.getFilePath();
		for (String name : new String[] {"movie.mp4", "bgm.ogg", "a.ogg", "b.ogg"}) {
			// Every path must exist before play, but the bytes are never decoded.
			Files.write(new File(dir, name).toPath(), new byte[] {1, 2, 3});
		}
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, source.equals(DataSource.toDataSource(NET)) ? 500 : 0));
		ShadowMediaPlayer.addException(DataSource.toDataSource(BAD), new IOException("unreachable"));
	}

	private MovieView.MovieSurfaceView surface() {
		return find(sge.getCurrentView(), MovieView.MovieSurfaceView.class);
	}

	/**
	 * Waits for the surface view to be attached, creates and sizes its surface by hand, and only
	 * then waits for show to return.
	 */
	private MovieView.MovieSurfaceView show(MovieView movie, String path) throws Exception {
		FutureTask<Void> show = new FutureTask<>(() -> movie.show(path, false, 0.5f), null);
		new Thread(show).start();
		await(() -> surface() != null);
		MovieView.MovieSurfaceView surface = surface();
		surface.surfaceCreated(surface.getHolder());
		surface.surfaceChanged(surface.getHolder(), 0, 320, 470);
		await(show::isDone);
		idle();
		return surface;
	}

	@Test
	public void moviePlaysToTheEndOrReportsAnError() throws Exception {
		MovieView movie = sge.createMovieView(MOVIE);
		MediaPlayer player = ReflectionHelpers.getField(show(movie, dir + "/movie.mp4"), "player");
		assertTrue(player.isPlaying());
		movie.setVolume(0.2f);
		int from = count();
		// Two seconds passes the 1000 ms duration, so completion is reported once as {14, 13, 1}.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		List<int[]> ev = events(from);
		assertEquals(1, ev.size());
		assertArrayEquals(new int[] {14, 13, 1}, ev.get(0));
		movie.hide();
		idle();
		assertNull(surface());

		MediaPlayer net = ReflectionHelpers.getField(show(movie, NET), "player");
		assertFalse(net.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Playback starts only after the 500 ms preparation delay has passed.
		assertTrue(net.isPlaying());
		movie.hide();
		idle();

		show(movie, BAD);
		// The failing source reports {14, 13, 0}.
		assertArrayEquals(new int[] {14, 13, 0}, last().ints);
		movie.hide();
		idle();
	}

	@Test
	public void bgmPlaysPausesResumesAndStops() {
		BGMPlayer bgm = sge.createBGMPlayer();
		// The path has no extension, while the file on disk is bgm.ogg; the loop flag makes the
		// player loop.
		bgm.play(dir + "/bgm", true, 0.5f);
		MediaPlayer player = ReflectionHelpers.getField(bgm, "player");
		assertTrue(bgm.isPlaying());
		assertTrue(player.isLooping());
		bgm.pause();
		assertFalse(bgm.isPlaying());
		bgm.resume();
		assertTrue(bgm.isPlaying());
		bgm.stop();
		assertFalse(bgm.isPlaying());
		bgm.term();
	}

	@Test
	public void soundEffectsLoadPlayAndUnload() throws Exception {
		SEPlayer se = sge.createSEPlayer(4);
		String a = dir + "/a", b = dir + "/b";
		// "missing" has no file, so only two sounds enter ids and isLoaded waits for those two.
		se.load(new String[] {a, "missing", b});
		assertFalse(se.isLoaded());
		SoundPool pool = ReflectionHelpers.getField(se, "player");
		await(() -> ((List<?>) ReflectionHelpers.getField(se, "ids")).size() == 2);
		shadowOf(pool).notifyPathLoaded(a + ".ogg", true);
		assertFalse(se.isLoaded());
		shadowOf(pool).notifyPathLoaded(b + ".ogg", true);
		assertTrue(se.isLoaded());
		se.waitLoaded();

		assertNotEquals(-1, se.play(a, false, 1, 1f));
		assertTrue(shadowOf(pool).wasPathPlayed(a + ".ogg"));
		// A sound never loaded, or one already unloaded, returns -1 from play; unload(null) drops
		// every sound.
		assertEquals(-1, se.play(dir + "/none", false, 1, 1f));
		se.unload(a);
		assertEquals(-1, se.play(a, false, 1, 1f));
		assertNotEquals(-1, se.play(b, false, 1, 1f));
		se.unload(null);
		assertEquals(-1, se.play(b, false, 1, 1f));

		se.load(new String[] {a});
		SoundPool again = ReflectionHelpers.getField(se, "player");
		await(() -> ((List<?>) ReflectionHelpers.getField(se, "ids")).size() == 1);
		// Run on its own thread because it waits while a load is pending; the 100 ms check shows
		// it is still waiting.
		FutureTask<Void> unload = new FutureTask<>(() -> se.unload(null), null);
		new Thread(unload).start();
		Thread.sleep(100);
		assertFalse(unload.isDone());
		// A failed load still ends the wait.
		shadowOf(again).notifyPathLoaded(a + ".ogg", false);
		await(unload::isDone);
		assertTrue(se.isLoaded());
	}
}
