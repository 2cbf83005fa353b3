/*
 * Checks Notify through Robolectric's alarm and notification shadows. DoNotify must schedule one
 * alarm that carries the whole message. Each fired alarm must post the first entry and reschedule
 * the rest, and tapping must open the launcher activity. It also covers cancelling, empty messages
 * and badly formed entries. fire and next let each test step through the alarm queue.
 */
package com.garbelix.notify;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.aetn.history.ios.swamppeople.R;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotifyTest
{
	/**
	 * JUnit makes a new instance for each test, so each test gets a fresh activity and fresh
	 * shadows.
	 */
	Activity game = Robolectric.setupActivity( UnityPlayerActivity.class );
	String id = game.getPackageName();
	ShadowAlarmManager alarms = shadowOf( game.getSystemService( AlarmManager.class ) );
	ShadowNotificationManager posted = shadowOf( game.getSystemService( NotificationManager.class ) );

	Notification fire() throws Exception
	{
		// Takes the alarm off the queue and idles the main looper so the receiver runs before the
		// notification is read back.
		alarms.getNextScheduledAlarm().operation.send();
		shadowOf( Looper.getMainLooper() ).idle();
		return posted.getNotification( Notify.SIMPLE_NOTFICATION_ID );
	}

	// The next alarm's message, once it is checked to be due in that many seconds
	String next( int seconds )
	{
		// Only peeks, so fire can still send this alarm later.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals( AlarmManager.RTC_WAKEUP, alarm.type );
		// An entry with delay 60 fires about 60,000 ms ahead; rounding absorbs the milliseconds
		// the test has already used.
		assertEquals( seconds, Math.round( ( alarm.triggerAtTime - System.currentTimeMillis() ) / 1000.0 ) );
		Intent intent = shadowOf( alarm.operation ).getSavedIntent();
		// Each alarm must carry the package name given to DoNotify.
		assertEquals( id, intent.getStringExtra( "com.garbelix.notify.identifier" ) );
		return intent.getStringExtra( "com.garbelix.notify.msg" );
	}

	@Test
	public void doNotifySchedulesTheWholeMessage()
	{
		Notify.DoNotify( game, id, "A;10|B;60|C;5" );
		// Only the first entry's delay, 10, is used now; the alarm carries the full string.
		assertEquals( "A;10|B;60|C;5", next( 10 ) );
		assertEquals( 1, alarms.getScheduledAlarms().size() );
	}

	@Test
	public void firedAlarmPostsTheFirstEntryAndSchedulesTheRest() throws Exception
	{
		Notify.DoNotify( game, id, "A;10|B;60|C;5" );
		Notification n = fire();
		assertEquals( "A", n.extras.getString( Notification.EXTRA_TITLE ) );
		assertEquals( "A", n.tickerText );
		assertEquals( "Click to Play!", n.extras.getString( Notification.EXTRA_TEXT ) );
		assertEquals( Notification.FLAG_AUTO_CANCEL, n.flags & Notification.FLAG_AUTO_CANCEL );
		assertEquals( Notification.DEFAULT_SOUND, n.defaults & Notification.DEFAULT_SOUND );
		assertEquals( R.drawable.app_icon, n.icon );
		// Once A is posted, the rest of the message is scheduled at B's delay of 60 s.
		assertEquals( "B;60|C;5", next( 60 ) );
		fire();
		assertEquals( "C", fire().tickerText );
		// After C, the last entry, fires, nothing is rescheduled.
		assertTrue( alarms.getScheduledAlarms().isEmpty() );
	}

	@Test
	public void tapOpensTheGame() throws Exception
	{
		Notify.DoNotify( game, id, "A;10" );
		fire().contentIntent.send();
		Intent started = shadowOf( game.getApplication() ).getNextStartedActivity();
		assertEquals( id + "/com.unity3d.player.UnityPlayerActivity", started.getComponent().flattenToString() );
		assertEquals( Intent.ACTION_MAIN, started.getAction() );
		assertTrue( started.hasCategory( Intent.CATEGORY_LAUNCHER ) );
	}

	@Test
	public void cancelNotifyRemovesThePendingAlarm()
	{
		Notify.DoNotify( game, id, "A;10" );
		Notify.CancelNotify( game );
		assertTrue( alarms.getScheduledAlarms().isEmpty() );
	}

	@Test
	public void missingOrEmptyMessagePostsNothing()
	{
		// Broadcasts straight to the receiver, skipping DoNotify, once with no message and once
		// with an empty one.
		for ( String msg : new String[] { null, "" } )
			game.sendBroadcast( new Intent( game, Notify.class ).putExtra( "com.garbelix.notify.msg", msg ) );
		shadowOf( Looper.getMainLooper() ).idle();
		assertTrue( posted.getAllNotifications().isEmpty() );
		assertTrue( alarms.getScheduledAlarms().isEmpty() );
	}

	@Test
	public void secondEntryWithoutDelayIsScheduledAtOnce() throws Exception
	{
		Notify.DoNotify( game, id, "A;10|B" );
		fire();
		// An entry with no delay part after the first is scheduled for 0 s.
		assertEquals( "B", next( 0 ) );
	}

	@Test
	public void firstEntryWithoutIntegerDelayThrowsBeforeScheduling()
	{
		// A first entry with no ';' throws ArrayIndexOutOfBoundsException, and a non-integer delay
		// throws NumberFormatException.
		assertThrows( ArrayIndexOutOfBoundsException.class, () -> Notify.DoNotify( game, id, "Hi" ) );
		assertThrows( NumberFormatException.class, () -> Notify.DoNotify( game, id, "Hi;soon" ) );
		// Both throws come before any alarm is set.
		assertTrue( alarms.getScheduledAlarms().isEmpty() );
	}
}
