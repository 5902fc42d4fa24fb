package jp.veltavia.sge;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as the launcher does, with Robolectric as the host: SgeActivity from the
 * manifest's launcher intent, taken through create, start and resume. The engine stand-in
 * (ShadowJNI) prints what reaches the native side.
 * mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	static ActivityController<SgeActivity> launch()
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage( context.getPackageName() );
		return Robolectric.buildActivity( SgeActivity.class, intent ).setup();
	}

	@Test
	public void start()
	{
		launch();
	}
}
