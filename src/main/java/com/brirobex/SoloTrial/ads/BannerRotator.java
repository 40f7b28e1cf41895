package com.brirobex.SoloTrial.ads;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Rotates banner ads in the strum screen's ad strip. The ad network serves no fill,
 * so the strip stays empty; the rotator only keeps its running and paused state.
 */
public class BannerRotator
{
	public static boolean running = false;
	public static boolean paused = false;
	private ViewGroup adLayout;

	public void start(Activity activity, ViewGroup adLayout)
	{
		this.adLayout = adLayout;
		running = true;
	}

	public void rotate(Activity activity)
	{
	}

	public void pauseAll()
	{
	}

	public void resumeAll()
	{
	}

	public void release()
	{
		destroyAll();
	}

	public void destroyAll()
	{
		if (adLayout != null)
		{
			adLayout.removeAllViews();
			adLayout = null;
		}
		running = false;
	}
}
