package com.google.firebase.messaging;

import java.util.Map;

/**
 * Stand-in for Firebase's push message (Google's push service, not here): its data, an optional
 * notification body and the time it was sent. A push stand-in makes one from data.
 */
public class RemoteMessage
{
	private final Map<String, String> data;
	private final Notification notification;
	private final long sentTime;

	public RemoteMessage( final Map<String, String> data, final String body, final long sentTime )
	{
		this.data = data;
		this.notification = body != null ? new Notification( body ) : null;
		this.sentTime = sentTime;
	}

	public Map<String, String> getData()
	{
		return data;
	}

	public Notification getNotification()
	{
		return notification;
	}

	public long getSentTime()
	{
		return sentTime;
	}

	public static class Notification
	{
		private final String body;

		Notification( final String body )
		{
			this.body = body;
		}

		public String getBody()
		{
			return body;
		}
	}
}
