package it.soltaria.mobile.dike;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import stubs.EngineCore;
import stubs.SigningDevice;

/**
 * Base of the tests: each starts as a new process of the app would, with the stand-ins as new.
 * Starts activities as Android does here, on a device with an ANDROID_ID, and waits for work done
 * on other threads.
 */
public abstract class Host
{
	@Before
	public void newProcess()
	{
		EngineCore.reset();
		SigningDevice.reset();
		Params.isBackground = true;
		ReflectionHelpers.setStaticField( FileProvider.class, "sCache", new HashMap<>() );
		ReflectionHelpers.setStaticField( LocalBroadcastManager.class, "mInstance", null );
	}

	public static Intent launcher()
	{
		return new Intent( Intent.ACTION_MAIN ).addCategory( Intent.CATEGORY_LAUNCHER ).setClass( RuntimeEnvironment.getApplication(), DikeActivity.class );
	}

	public static <T extends Activity> T start( final Class<T> activity, final Intent intent )
	{
		Settings.Secure.putString( RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c" );
		final T started = Robolectric.buildActivity( activity, intent ).setup().get();
		ShadowLooper.idleMainLooper();
		return started;
	}

	public static DikeActivity start( final Intent intent )
	{
		return start( DikeActivity.class, intent );
	}

	/** Runs the main looper until the condition holds, for at most 10 s. */
	public static void await( final BooleanSupplier condition )
	{
		final long end = System.currentTimeMillis() + 10_000;
		while ( !condition.getAsBoolean() )
		{
			if ( System.currentTimeMillis() > end )
				fail( "timed out" );
			ShadowLooper.idleMainLooper();
			try
			{
				Thread.sleep( 10 );
			}
			catch ( final InterruptedException e )
			{
				throw new AssertionError( e );
			}
		}
	}
}
