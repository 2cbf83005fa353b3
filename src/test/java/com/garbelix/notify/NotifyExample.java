/*
 * Drives Notify the way the game would, printing what a player would see. It starts the game
 * activity under Robolectric, passes the msg property to DoNotify and, if cancel is set, calls
 * CancelNotify. It then fires each scheduled alarm in turn and prints the posted title and text,
 * plus the activity that tapping the notification starts.
 */
package com.garbelix.notify;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Plays the game's part: mvn test -Dtest=NotifyExample -Dmsg='A;10|B;60|C;5' [-Dcancel=true]
@RunWith(RobolectricTestRunner.class)
public class NotifyExample
{
	@Test
	public void play() throws Exception
	{
		Activity game = Robolectric.setupActivity( UnityPlayerActivity.class );
		Notify.DoNotify( game, game.getPackageName(), System.getProperty( "msg" ) );
		if ( Boolean.getBoolean( "cancel" ) )
			Notify.CancelNotify( game );

		var alarms = shadowOf( game.getSystemService( AlarmManager.class ) );
		// Each pass takes an alarm off the queue, and firing it can queue the next entry, so the
		// loop runs until no alarms are left.
		for ( var alarm = alarms.getNextScheduledAlarm(); alarm != null; alarm = alarms.getNextScheduledAlarm() )
		{
			// Milliseconds still to wait, rounded to whole seconds: 9,996 ms prints 10.
			long wait = Math.round( ( alarm.triggerAtTime - System.currentTimeMillis() ) / 1000.0 );
			alarm.operation.send();
			// Runs the queued broadcast, so the notification is posted before it is read.
			shadowOf( Looper.getMainLooper() ).idle();
			// Every post uses the same ID and replaces the previous one, so this is the
			// notification just posted.
			Notification n = shadowOf( game.getSystemService( NotificationManager.class ) ).getNotification( Notify.SIMPLE_NOTFICATION_ID );
			n.contentIntent.send();
			System.out.println( "after " + wait + " s: " + n.extras.getString( Notification.EXTRA_TITLE ) + " / " + n.extras.getString( Notification.EXTRA_TEXT )
				+ ", tap opens " + shadowOf( game.getApplication() ).getNextStartedActivity().getComponent().flattenToString() );
		}
		// Counts what is left after the loop, for example after a cancel.
		System.out.println( alarms.getScheduledAlarms().size() + " alarms pending" );
	}
}
