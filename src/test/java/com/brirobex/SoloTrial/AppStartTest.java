/*
 * Starts the app with a launcher intent under Robolectric and builds each activity the current
 * screen starts, until a screen starts nothing more. For each screen it prints the class name and
 * writes a PNG of the window. The chain must end on StrumActivity, whose top-row chord buttons
 * must show the starting layout in order.
 */
package com.brirobex.SoloTrial;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import webstub.WebStub;

/**
 * Issue 2, and the README's start command: launches the app as a device launcher does, follows each
 * activity it starts until a screen waits for the user, prints each name and saves a screenshot of
 * each screen under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest
{
	@Test
	public void launcherStartsSplashThenStrumWithStartingLayout() throws Exception
	{
		WebStub.start("", null);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.brirobex.SoloTrial", "com.brirobex.SoloTrial.SplashActivity");
		// setup() takes the activity through create, start and resume, so its views exist before
		// the picture.
		Activity screen = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		show(screen);
		Intent next;
		// Each started activity becomes the new screen; the loop ends when waitForNextActivity
		// returns null, so the last screen is the one waiting for input.
		while ((next = waitForNextActivity(screen)) != null)
		{
			// Loads the class named in the intent's component, so whatever activity type the app
			// starts can be built.
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			screen = Robolectric.buildActivity(type, next).setup().get();
			// Gives the new screen two seconds of main-looper time, so delayed work runs before
			// its picture is taken.
			idle(2000);
			show(screen);
		}
		assertTrue(screen instanceof StrumActivity);
		// Slot order of the top row, as StrumActivity pairs the buttons: 1, 3, 5, 7, 9, then 2, 4, 6, 8, 10.
		int[] slots = {R.id.chord_box_btn1, R.id.chord_box_btn3, R.id.chord_box_btn5, R.id.chord_box_btn7, R.id.chord_box_btn9,
				R.id.chord_box_btn2, R.id.chord_box_btn4, R.id.chord_box_btn6, R.id.chord_box_btn8};
		// Nine entries: slot 10 (btn10) is not checked.
		String[] layout = {"Bm", "F♯", "A", "E", "G", "D", "Em", "F♯7", "Next ▶"};
		for (int i = 0; i < layout.length; i++)
		{
			assertEquals(layout[i], ((ChordBoxBtn) screen.findViewById(slots[i])).getText().toString());
		}
	}

	/**
	 * Advances the main looper in 50 ms steps and sleeps 10 ms of real time per step, so other
	 * threads get to post work; 2000 ms makes 40 steps and about 400 ms of real sleep.
	 */
	private static void idle(long ms) throws InterruptedException
	{
		for (long t = 0; t < ms; t += 50)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}

	/**
	 * Polls up to 100 times with idle(100) between polls, about 10 seconds of looper time, before
	 * deciding the screen starts nothing more.
	 */
	private static Intent waitForNextActivity(Activity screen) throws InterruptedException
	{
		for (int i = 0; i < 100; i++)
		{
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null)
			{
				return next;
			}
			idle(100);
		}
		return null;
	}

	/** The picture shows each screen as it stands once its animations (the chord buttons' fade-in) are over. */
	private static void endAnimations(View view)
	{
		view.clearAnimation();
		if (view instanceof ViewGroup)
		{
			// Recurses into every child, so nested views' animations are cleared too.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				endAnimations(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private static void show(Activity screen) throws Exception
	{
		System.out.println(screen.getClass().getSimpleName());
		View root = screen.getWindow().getDecorView();
		// With the configured qualifiers (360 by 640 dp at xhdpi, 2 pixels per dp) the screen is
		// 720 by 1280 pixels.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		endAnimations(root);
		root.draw(new Canvas(picture));
		// The folder comes from the solo.target system property, defaulting to target; files are
		// named by activity class, so two screens of one type share a file.
		File out = new File(System.getProperty("solo.target", "target"), screen.getClass().getSimpleName() + ".png");
		try (FileOutputStream stream = new FileOutputStream(out))
		{
			// PNG is lossless, so the quality argument of 100 has no effect.
			picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
	}
}
