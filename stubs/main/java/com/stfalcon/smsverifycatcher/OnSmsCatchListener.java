package com.stfalcon.smsverifycatcher;

/**
 * Replacement for the SMS catcher library (not served): receives the body of each incoming SMS.
 */
public interface OnSmsCatchListener<T>
{
	void onSmsCatch( T message );
}
