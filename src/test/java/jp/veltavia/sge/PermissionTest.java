/*
 * Checks that callPermission answers directly when the permission is already granted. When it is
 * not, the call blocks on a game thread until the activity receives the permission result, and it
 * then returns whether the permission was granted.
 */
package jp.veltavia.sge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class PermissionTest extends SgeTestBase {
	@Test
	public void callPermissionReturnsTheAnswer() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Granted already, so no request is made.
		assertTrue(game(() -> activity.callPermission(1)));
		assertNull(shadowOf(activity).getLastRequestedPermission());

		ShadowActivity.PermissionsRequest previous = null;
		for (int answer : new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}) {
			// Request code 0 asks for GET_ACCOUNTS and waits on this thread for the answer.
			FutureTask<Boolean> call = new FutureTask<>(() -> activity.callPermission(0));
			new Thread(call).start();
			final ShadowActivity.PermissionsRequest before = previous;
			// The shadow keeps the last request, so the loop waits for an object differing from
			// the previous round's.
			await(() -> shadowOf(activity).getLastRequestedPermission() != before);
			ShadowActivity.PermissionsRequest request = previous = shadowOf(activity).getLastRequestedPermission();
			assertEquals(0, request.requestCode);
			assertArrayEquals(new String[] {Manifest.permission.GET_ACCOUNTS}, request.requestedPermissions);
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {answer});
			assertEquals(answer == PackageManager.PERMISSION_GRANTED, call.get(5, TimeUnit.SECONDS));
		}
	}
}
