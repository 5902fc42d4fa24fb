/*
 * Base for the SGE tests: launches the activity before each test and gives helpers to read the
 * recorded JNI calls, run the main looper and find views. Calls the game would make come from
 * their own threads, while the test thread keeps the main looper moving. The usual pattern is to
 * take count() as a mark, act, then read events(mark) or last().
 */
package jp.veltavia.sge;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/** Launches SgeActivity from the launcher intent and plays the native game's part. */
@RunWith(RobolectricTestRunner.class)
public abstract class SgeTestBase {
	/**
	 * Low and high 32 bits of ShadowJNI.HANDLE, which lead the system events checked by the tests.
	 */
	static final int L = (int) ShadowJNI.HANDLE, H = (int) (ShadowJNI.HANDLE >> 32);

	ActivityController<SgeActivity> controller;
	SgeActivity activity;
	SGE sge;

	@Before
	public void launch() {
		controller = Start.launch();
		activity = controller.get();
		sge = activity.getSgeApp().getSGE();
	}

	/** The int arrays that reached the stand-in, from call number {@code from} on. */
	static List<int[]> events(int from) {
		List<int[]> out = new ArrayList<>();
		List<ShadowJNI.Call> calls = ShadowJNI.calls();
		// Calls without an int array are skipped, so list positions can differ from call numbers.
		for (ShadowJNI.Call c : calls.subList(from, calls.size())) {
			if (c.ints != null) out.add(c.ints);
		}
		return out;
	}

	static ShadowJNI.Call last() {
		List<ShadowJNI.Call> calls = ShadowJNI.calls();
		return calls.get(calls.size() - 1);
	}

	static int count() {
		return ShadowJNI.calls().size();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs {@code call} on its own thread, as the native game does, idling the main looper meanwhile. */
	static <T> T game(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		// A separate thread lets the call post to the main looper and wait on it, while await
		// idles that looper here; calling on the test thread would wait forever.
		new Thread(task).start();
		await(task::isDone);
		// Rethrows any failure from the call, wrapped in an ExecutionException.
		T result = task.get();
		idle();
		return result;
	}

	static void game(Runnable run) throws Exception {
		game(() -> { run.run(); return null; });
	}

	/** Idles the main looper until {@code cond} holds, or fails after a while. */
	static void await(Callable<Boolean> cond) throws Exception {
		// Gives up after 20 seconds, idling and then sleeping 2 ms per round.
		long end = System.currentTimeMillis() + 20000;
		while (!cond.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			idle();
			Thread.sleep(2);
		}
	}

	/** The first view of {@code cls} under {@code root}, or null. */
	static <T extends View> T find(View root, Class<T> cls) {
		// Depth first, checking each view before its children, so the outermost match in child
		// order wins.
		if (cls.isInstance(root)) return cls.cast(root);
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), cls);
				if (found != null) return found;
			}
		}
		return null;
	}
}
