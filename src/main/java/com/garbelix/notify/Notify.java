/*
 * Shows a chain of timed status-bar notifications from one encoded string of entries, each written
 * as text;delaySeconds and separated by "|". DoNotify schedules a wake-up alarm that broadcasts
 * the whole string to this receiver after the first entry's delay. onReceive shows the head
 * entry's text, then re-arms the alarm with the remaining entries and the second entry's delay, so
 * each broadcast consumes one entry. All alarms share one request code, so CancelNotify stops
 * whichever step is pending.
 */
package com.garbelix.notify;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.aetn.history.ios.swamppeople.R;

public class Notify extends BroadcastReceiver
{
	/**
	 * Fixed id passed to notify, so each notification replaces the previous one instead of
	 * stacking.
	 */
	public static int SIMPLE_NOTFICATION_ID = 5460819;
	/**
	 * DoNotify, onReceive and CancelNotify all build broadcasts for this class with this code, so
	 * they address one alarm and a new schedule replaces the pending one.
	 */
	public static int REQUEST_CODE = 234324243;
	public static String LocalIdentifier = "com.garbelix.notify";

	@Override
	public void onReceive( Context context, Intent intent )
	{
		String msg = (String)intent.getExtras().get( LocalIdentifier + ".msg" );
		String identifier = (String)intent.getExtras().get( LocalIdentifier + ".identifier" );
		String futureNoticies = "";
		int nextNotice = 0;
		
		if ( msg != null && msg.length() > 0 )
		{
			// For "Come back;60|Play now;3600" the text is "Come back", the remainder is "Play
			// now;3600" and the next delay is 3600.
			String tempArr[] = msg.split( "\\|" );
			if ( tempArr != null )
			{
				for( int i=0; i < tempArr.length; i++ )
				{
					if ( i == 0 )
					{
						String miniArr[] = tempArr[i].split( ";" );
						if( miniArr != null )
							msg = miniArr[0];
					}
					else
					{
						// Only the second entry's delay is needed to schedule the next notification
						if ( i == 1)
						{
							String miniArr[] = tempArr[i].split( ";" );
							if ( miniArr != null && miniArr.length > 1 )
								nextNotice = Integer.parseInt( miniArr[1] );
						}
						
						// Entries keep their delays so the next broadcast can parse the remainder
						// in the same format.
						futureNoticies += tempArr[i];
						if ( i+1 < tempArr.length )
							futureNoticies += "|";
					}
				}
			}
			
			// post the notification
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notifyDetails = new Notification( R.drawable.app_icon, msg, System.currentTimeMillis() );
			
			Intent myIntent = new Intent(Intent.ACTION_MAIN);
			// The identifier is used as the package name of the activity that a tap on the
			// notification launches.
			myIntent.setComponent(ComponentName.unflattenFromString(identifier + "/com.unity3d.player.UnityPlayerActivity"));
			myIntent.addCategory(Intent.CATEGORY_LAUNCHER);							
			PendingIntent pendingIntent = PendingIntent.getActivity( context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT );
			
			// set notification details
			notifyDetails.setLatestEventInfo( context, msg, "Click to Play!", pendingIntent );
			notifyDetails.flags |= Notification.FLAG_AUTO_CANCEL;
			notifyDetails.defaults |= Notification.DEFAULT_SOUND;
			
			// send the notification
			mNotificationManager.notify( SIMPLE_NOTFICATION_ID, notifyDetails );
			
			// Empty once the last entry is shown, which ends the chain.
			if ( futureNoticies.length() > 0 )
			{
				Intent futureIntent = new Intent( context, Notify.class );
				futureIntent.putExtra( LocalIdentifier + ".msg", futureNoticies );
				futureIntent.putExtra( LocalIdentifier + ".identifier", identifier );
				PendingIntent nextNotification = PendingIntent.getBroadcast( context, REQUEST_CODE, futureIntent, PendingIntent.FLAG_UPDATE_CURRENT );
			
				AlarmManager mAlarmManager = (AlarmManager)context.getSystemService( Context.ALARM_SERVICE );
				// The delay is counted from when this broadcast runs, seconds converted to
				// milliseconds.
				mAlarmManager.set( AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (nextNotice * 1000), nextNotification );
			}
		}
	}
	
	public static void DoNotify( Activity _activity, String identifier, String msg )
	{
		String msgs[] = msg.split( "\\|" );
		// Needs a ";" and an integer in the first entry, else an exception is thrown; 60 becomes
		// 60000 ms.
		int firstTimeOutSpawn = (Integer.parseInt(msgs[0].split(";")[1])) * 1000;
		
		Intent futureIntent = new Intent(_activity.getApplicationContext(), Notify.class);
		futureIntent.putExtra( LocalIdentifier + ".msg", msg );
		futureIntent.putExtra( LocalIdentifier + ".identifier", identifier );
		PendingIntent nextNotification = PendingIntent.getBroadcast( _activity.getApplicationContext(), REQUEST_CODE, futureIntent, PendingIntent.FLAG_UPDATE_CURRENT );
		
		AlarmManager mAlarmManager = (AlarmManager)_activity.getSystemService( Context.ALARM_SERVICE );
		mAlarmManager.set( AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + firstTimeOutSpawn, nextNotification );
	}
	
	// Cancels the pending notification alarm scheduled with REQUEST_CODE
	public static void CancelNotify( Activity _activity )
	{
		Intent futureIntent = new Intent(_activity.getApplicationContext(), Notify.class);
		// Intent matching ignores extras, so an intent without the message still matches the
		// scheduled one.
		PendingIntent nextNotification = PendingIntent.getBroadcast( _activity.getApplicationContext(), REQUEST_CODE, futureIntent, PendingIntent.FLAG_UPDATE_CURRENT );		
	
		AlarmManager mAlarmManager = (AlarmManager)_activity.getSystemService( Context.ALARM_SERVICE );
		mAlarmManager.cancel( nextNotification );
	}
}
