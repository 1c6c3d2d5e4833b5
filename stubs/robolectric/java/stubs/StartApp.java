package stubs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Start of the app under Robolectric, its Android host here (README: the start command). Starts
 * the activity of the launcher intent, as Android does, on a device with an ANDROID_ID like a
 * phone's, takes it to resumed and prints the app's log to the console.
 */
@RunWith( RobolectricTestRunner.class )
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		ShadowLog.stream = System.out;
		final Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString( app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c" );
		final Intent launcher = app.getPackageManager().getLaunchIntentForPackage( app.getPackageName() );
		Robolectric.buildActivity( Class.forName( launcher.getComponent().getClassName() ).asSubclass( Activity.class ), launcher ).setup();
		ShadowLooper.idleMainLooper();
	}
}
