/*
 * Runs the activity's Google Drive save and load against a local Drive server, answering the
 * sign-in screen as the user would. Each operation is started on a game thread and then polled
 * until the activity's status reads 2, after which its result code and loaded text are checked.
 * The server's file list shows a folder named after the package, with each slot stored inside it
 * as package plus "." plus the slot name.
 */
package jp.veltavia.sge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class GoogleDriveTest extends SgeTestBase {
	private DriveServer drive;
	private boolean signedIn = true;

	@Before
	public void serve() throws Exception {
		drive = new DriveServer();
		// Set before each test so the activity talks to this server; cleared afterwards so the
		// next test gets a fresh one.
		System.setProperty("drive.rootUrl", drive.rootUrl());
	}

	@After
	public void stop() throws Exception {
		// Answers any sign-in left pending so no started activity remains waiting.
		answerSignIn();
		System.clearProperty("drive.rootUrl");
		drive.stop();
	}

	/** The user's part in the sign-in screen, when it is shown. */
	private void answerSignIn() {
		ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
		// signedIn picks between returning an account with RESULT_OK and cancelling.
		if (signIn != null && signedIn) {
			GoogleSignInAccount account = GoogleSignInAccount.fromAccount(new Account("player@example.com", "com.google"));
			shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
		} else if (signIn != null) {
			shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
		}
	}

	private int run(Runnable call) throws Exception {
		game(call);
		await(() -> {
			// Answers on every poll, since the sign-in screen may open at any point during the
			// operation.
			answerSignIn();
			return activity.getStatusGoogleDrive() == 2;
		});
		return activity.getResultGoogleDrive();
	}

	private int save(String slot, String text) throws Exception {
		File dir = new File(sge.getSaveDataPath());
		// The file must exist under the save path before the upload, which reads it from there.
		Files.write(new File(dir, slot).toPath(), text.getBytes(StandardCharsets.UTF_8));
		return run(() -> activity.saveGoogleDrive(slot, ""));
	}

	@Test
	public void saveUpdateAndLoad() throws Exception {
		String pkg = activity.getPackageName();
		assertEquals(1, save("slot1", "first"));
		assertEquals(1, save("slot1", "second"));
		List<DriveServer.DriveFile> files = drive.files();
		// Saving the same slot twice updates one file, so only the folder and that file exist.
		assertEquals(2, files.size());
		assertEquals(pkg, files.get(0).name);
		assertEquals("application/vnd.google-apps.folder", files.get(0).mimeType);
		assertEquals(pkg + ".slot1", files.get(1).name);
		assertEquals(List.of(files.get(0).id), files.get(1).parents);
		assertEquals("second", new String(files.get(1).content, StandardCharsets.UTF_8));

		assertEquals(1, run(() -> activity.loadGoogleDrive("slot1", "")));
		assertEquals("second", activity.getLoadDataGoogleDrive());
		// An unknown slot gives 3 and clears the loaded data.
		assertEquals(3, run(() -> activity.loadGoogleDrive("nope", "")));
		assertNull(activity.getLoadDataGoogleDrive());
	}

	@Test
	public void namesPastTheFirstPageAreFound() throws Exception {
		// Ten slots plus the folder make eleven files, and saving slot10 again must update the
		// existing file rather than add a twelfth.
		for (int i = 1; i <= 10; i++) assertEquals(1, save("slot" + i, "v" + i));
		assertEquals(1, save("slot10", "again"));
		assertEquals(11, drive.files().size());
		assertEquals(1, run(() -> activity.loadGoogleDrive("slot10", "")));
		assertEquals("again", activity.getLoadDataGoogleDrive());
	}

	@Test
	public void refusedSignInAsksForARetry() throws Exception {
		signedIn = false;
		// A cancelled sign-in returns 100 before anything reaches the server.
		assertEquals(100, run(() -> activity.loadGoogleDrive("slot1", "")));
		assertNull(activity.getLoadDataGoogleDrive());
		assertEquals(0, drive.files().size());
	}
}
