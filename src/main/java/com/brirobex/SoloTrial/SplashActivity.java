/*
 * Shows the launch screen, decides whether to display a one-off notice before starting the app,
 * and finishes itself once the launched activity returns. onStart posts a delayed check that calls
 * fetchNotice, which starts a background download of the notice and, in the same call, reads the
 * message saved by an earlier download and sets the static noticeNo. That number is compared with
 * the number stored when the user ticked "don't show again", and the result picks between startApp
 * and dialog 0 from onCreateDialog. onActivityResult ends the screen and prunes the cache once the
 * launched activity returns.
 */
package com.brirobex.SoloTrial;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brirobex.SoloTrial.ads.BannerRotator;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class SplashActivity extends BaseActivity
{
	private PurchaseManager purchaseManager = PurchaseManager.INSTANCE;
	private AdManager launcher;
	private Button startButton;
	/**
	 * Notice body parsed by fetchNotice; null makes dialog 0 use the updates layout instead of the
	 * web-message layout.
	 */
	private String noticeText;
	/**
	 * Set in onRestart, which runs before onStart when the activity returns from the background,
	 * so the notice flow runs only on a fresh start.
	 */
	private boolean restarted = false;
	/**
	 * Static so the static fetchNotice can set it and the dialog listener can store it.
	 */
	public static int noticeNo = 0;
	
	/** Edition code of this build (8, 10 or 12) */
	public static int getEdition()
	{
		// Fixed at 10, so startApp, onCreateDialog and fetchNotice always take their edition-10
		// branches.
		return 10;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        
        // On an unavailable device the activity finishes without building its UI, purchase manager
        // or ad launcher.
        if (! DeviceUtils.isAvailable(this))
        {
        	finish();
        }
        else
        {
			// shutdown all other instances
	        KillerReceiver.broadcastCloseAll(this);
	        
	        TextView appVersion = (TextView)findViewById(R.id.smallprint);
    	    startButton = (Button)findViewById(R.id.start_button);
    	    startButton.setOnClickListener(new View.OnClickListener()
    	    {
    	    	public void onClick(View v)
    		    {
    		    	startApp();
    		    }
    	    });
    	    
    		try
    		{
    			int year = Calendar.getInstance().get(Calendar.YEAR);
    			appVersion.setText(getString(R.string.spl_version) + " " + 
    						   this.getPackageManager().getPackageInfo("com.brirobex.SoloTrial", 0).versionName +
    						   "\n" +
    						   getString(R.string.spl_copyright) + " \u00A9 2010-" + year + " Jane Developer");
    		} catch (Exception e) { e.printStackTrace(); }

    		// Initialised here because startApp later asks it whether the full version is
    		// purchasable.
    		purchaseManager.init(this);
    		launcher = new AdManager();
    		launcher.registerTapForTapUser(this);
        }
    }

	@Override
	public void onStart()
	{
		super.onStart();
		// if a crash dump exists then don't do the notice stuff at all
		// also don't do any of this if we have been restarted
		if (restarted == false)
		{
	        // Posted on the start button 500 ms after onStart, so the check runs on the UI thread
	        // after the screen has been laid out.
	        Runnable showInitDlg = new Runnable() 
	        {
				@Override
				public void run() 
				{
					if (!hasCrashDump())
					{
				    	try
				    	{
				    		// A launch carrying the second request code in the extra skips any
				    		// notice and starts the app directly.
				    		boolean clickthrough = getIntent().getIntExtra(IntentExtras.extraKey, 0) == IntentExtras.requestCodeSecond;
					        Context appContext = getApplicationContext();
					        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
					    	int dismissedNoticeNo = settings.getInt("DismissedNoticeNo", 0);
					    	// Must run before the comparison below, because it sets noticeNo as a
					    	// side effect.
					    	noticeText = fetchNotice(SplashActivity.this, dismissedNoticeNo);
					    	// Example: a stored message "*<7> ..." gives noticeNo 7; with 5 saved
					    	// as dismissed the dialog is shown, while with 7 saved or with
					    	// noticeNo 0 the app starts.
					    	if ((noticeNo <= dismissedNoticeNo) || clickthrough)
					    	{
					    		startApp();
					    	}
					    	else
					    	{
								DeviceUtils.showDialogDelayed(SplashActivity.this, 0);
					    	}
						} 
				    	catch (Exception e) 
				    	{
						    // Any failure while reading preferences or the notice falls back to
						    // starting the app.
						    e.printStackTrace();
						    startApp();
						}
					}
					else
					{
						// With a crash dump present nothing starts automatically; the user has to
						// tap the start button.
						startButton.setVisibility(Button.VISIBLE);
					}
				}
	        };
	        
	        startButton.postDelayed(showInitDlg, 500);
		}
	}
	
	@Override
	public void onRestart()
	{
		super.onRestart();
		restarted = true;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Re-entering after an ad has become ready goes straight on to the strum screen.
		if (launcher.isAdReady())
		{
			launcher.startStrumActivity(this);
		}
	}

	public void startApp()
	{
		com.apsalar.sdk.c.a("g_Start_App");
		// Edition 8 always goes to the strum screen; any edition other than 8 or 10 does nothing
		// here.
		switch (getEdition())
		{
		case 8:
			launcher.startStrumActivity(this);
			break;
		case 10:
			// Edition 10 goes straight to the strum screen only when the full version is not
			// purchasable and DeviceUtils.isLiteEdition() is true. Otherwise it shows an ad first.
			if (!purchaseManager.isPurchasable("solo.full_version") && DeviceUtils.isLiteEdition())
			{
				launcher.startStrumActivity(this);
				break;
			}
			launcher.showAd(this);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
	    // Only the result of the activity launched by the ad manager ends the splash screen, after
	    // stopping the banner rotation and pruning stale cache files.
	    if (requestCode == AdManager.requestCode)
	    {
	    	BannerRotator.running = false;
	    	clearOldCache();
	    	finish();
	    }
	}
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		// Only dialog id 0 is built here; other ids rely on the superclass.
		Dialog dialog = super.onCreateDialog(id);
		if (dialog == null)
		{
			View view = null;
			if (id == 0)
			{
				LayoutInflater factory = LayoutInflater.from(this);
				// Edition 10 gets its own variant of the updates layout.
				if (noticeText == null)
				{
					// layout for the updates dialog
            		if (SplashActivity.getEdition() == 10)
            			view = factory.inflate(R.layout.notice_lite, (ViewGroup)findViewById(R.id.notice_root));
            		else
            			view = factory.inflate(R.layout.notice, (ViewGroup)findViewById(R.id.notice_root));
				}
				else
				{
					// layout for the web message dialog
            		view = factory.inflate(R.layout.notice_web, (ViewGroup)findViewById(R.id.notice_root));
            		TextView messageView = (TextView)view.findViewById(R.id.notice_web_msg);
            		messageView.setText(noticeText);
				}

				// final because accessed from within inner class
				final View dlgView = view;
				// A single listener serves both buttons and tells them apart by the button code.
				class NoticeClickListener implements DialogInterface.OnClickListener
				{
					public void onClick(DialogInterface dialog, int button)
					{
						// Saving noticeNo makes later onStart checks skip every notice whose
						// number is less than or equal to it.
						if (((CheckBox)dlgView.findViewById(R.id.dont_show_again)).isChecked())
						{
				    		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
							SharedPreferences.Editor editor = settings.edit();
							editor.putInt("DismissedNoticeNo", noticeNo);
					    	editor.commit();
						}
						// The positive button starts the app; the negative one closes the splash
						// screen.
						if (button == AlertDialog.BUTTON_POSITIVE)
						{
							startApp();
						}
						else
						{
							finish();
						}
					} 
				}
				
				DialogInterface.OnClickListener noticeListener = new NoticeClickListener();
				// The dialog cannot be cancelled, so the user must choose start or exit.
				dialog = new AlertDialog.Builder(this)
	    	    .setView(view)
	    	    .setTitle(R.string.spl_notice)
	    	    .setPositiveButton(R.string.start_solo ,noticeListener)
	    	    .setNegativeButton(R.string.exit ,noticeListener)
	    	    .setCancelable(false)
	    	    .create();		
			}
		}
		
		// The fullscreen flag is applied to every dialog this method returns.
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		return dialog;
	}

	/** Makes a call to the web to see if there is any new web information */
	public static String fetchNotice(final Context context, final int dismissedNo)
	{
		// When offline nothing is fetched, noticeNo keeps its previous value and null is returned.
		if (DeviceUtils.isNetworkAvailable(context))
		{
			class NoticeFetchTask extends AsyncTask<Void, Void, String>
			{
				@Override
				protected String doInBackground(Void... arg0) 
				{
					HttpClient client = new DefaultHttpClient();
			    	HttpPost post = new HttpPost("http://notices.example/cgi-bin/message.py");
			    	try 
			    	{
			    		// Editions other than 8, 10 and 12 report the default code "UK".
			    		String edition = "UK";
				    	switch (SplashActivity.getEdition())
				    	{
				    	case 8:
				    		edition = "ND";
				    		break;
				    	case 10:
				    		edition = "SL";
				    		break;
				    	case 12:
				    		edition = "SS";
				    		break;
				    	default:
				    		break;
				    	}

				    	int version = context.getPackageManager().getPackageInfo("com.brirobex.SoloTrial", 0).versionCode;
						List<NameValuePair> params = new ArrayList<NameValuePair>(2);
						// Payload is "edition,versionCode,dismissedNo", for example "SL,37,5",
						// which is Base64-encoded without line wrapping and posted as form field
						// "v".
						String rawP = edition + "," + version + "," + dismissedNo;
						String postData = new String(android.util.Base64.encode(rawP.getBytes("utf-8"), android.util.Base64.NO_WRAP));
						params.add(new BasicNameValuePair("v", postData));
						post.setEntity(new UrlEncodedFormEntity(params));
						
						Log.v("SOLO", "url: " + postData);

						// Runs on the task's background thread, so the network call stays off the
						// UI thread.
						HttpResponse response = client.execute(post);
				    	HttpEntity entity = response.getEntity();
			    	    if (entity != null)
			    	    {
			    	    	return DeviceUtils.readStream(entity.getContent());
			    	    }
			    	} 
			    	catch (Exception e) 
			    	{
			    		e.printStackTrace();
					}
			    	// On any failure or empty response null is returned, and saveNotice then keeps
			    	// the previously stored message.
			    	return null;
				}
				
				@Override
				protected void onPostExecute(String result)
				{
					// onPostExecute runs on the UI thread once the download completes, which is
					// after fetchNotice has already returned.
					saveNotice(result);
				}
				
				/** Saves the returned web message (if any). */
				protected void saveNotice(String msg)
				{
			    	if (msg != null)
			    	{
			    		Log.v("SOLO", "WebMessage: " + msg);
				    	SharedPreferences settings = context.getSharedPreferences("WebSettings", 0);
				    	SharedPreferences.Editor editor = settings.edit();
				    	editor.putString("PrefWebMessage", msg);
				    	editor.commit();
			    	}
				}
			}

			// Runs asynchronously, so the preferences read below still hold the message from an
			// earlier fetch.
			new NoticeFetchTask().execute();

		    // a stored message of the form "*<number> text" carries its notice number
	    	SharedPreferences settings = context.getSharedPreferences("WebSettings", 0);
	    	String notice = settings.getString("PrefWebMessage", "");
	    	// Reset so a stored message without a number prefix yields notice 0, which never
	    	// exceeds the dismissed value and so never shows the dialog.
	    	noticeNo = 0;
	    	if (notice.startsWith("*<"))
	    	{
	    		// Example: "*<7> Hello" has '>' at 4, giving noticeNo 7, and the text from index 6
	    		// onward, "Hello"; the +2 skips the '>' and the character after it.
	    		int pos = notice.indexOf(">");
				noticeNo = Integer.parseInt(notice.substring(2, pos));
				notice = notice.substring(pos + 2);
				return  notice;
	    	}
		}
    	return null;
	}
    
	public void clearOldCache()
	{
		try
		{
			// The cache folder itself is also subject to the age check in clearOldFiles.
			File rootFolder = getCacheDir();
			if ((rootFolder != null) && rootFolder.isDirectory())
			{
				clearOldFiles(rootFolder);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void clearOldFiles(File file)
	{
		if ((file != null) && (file.isDirectory()))
		{
			// Children are handled first, so a directory is emptied of stale entries before its
			// own age is tested.
			String children[] = file.list();
			for (int i = 0; i < children.length; i++) 
			{
				clearOldFiles(new File(file, children[i]));
			}
		}
		
		// 31 days in milliseconds: 1000 * 60 * 60 * 24 * 31 = 2,678,400,000.
		long stale = 1000L * 60 * 60 * 24 * 31;
		if (System.currentTimeMillis() > (file.lastModified() + stale))
		{
			// File.delete fails on a non-empty directory, so directories that still hold newer
			// files remain.
			file.delete();
		}
	}
}
