package it.soltaria.mobile.dike;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class FileCatcher extends Activity
{
	public static final String TAG = "FileCatcher";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		Intent intent = getIntent();

		TLog.d( TAG, intent.toString() );
		if ( ShareCatcher.isShareableIntent( getIntent() ) )
		{
			onNewIntent(intent);
		}
	}

	/*
		Il nostro Dike non ammette condivisioni di suoi file in sè; ne consegue che se
		colta un'intenzione da noi condivisa si fa finish() per tornare indietro.
	* */
	@Override
	protected void onNewIntent(final Intent intent)
	{
		super.onNewIntent(intent);
		TLog.d( TAG, "onNewIntent()" );

		if (intent.getBooleanExtra("FROM_DIKE", false))
		{
			Toast.makeText(this, R.string.cant_share_from_dike_to_dike, Toast.LENGTH_LONG).show();
            TLog.i( TAG, "CANT SHARE A DOCUMENT FROM DIKE TO ITSELF!" );
			finish();
			return;
		}

		TLog.d( TAG, "start DikeActivity" );
		intent.setClass( this, DikeActivity.class );
		startActivity( intent );
		finish();
	}
}
