package net.vplay.helper;

import android.app.Activity;

/**
 * Stand-in for the engine's activity, which draws the app's screens through its native core.
 * The engine is not served: here it is a plain Activity.
 */
public class VPlayActivity extends Activity
{
}
