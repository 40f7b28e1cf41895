/*
 * Records uncaught exceptions to a private file and offers to email the saved report when a screen
 * next installs this reporter. install makes this the process default handler and then looks for a
 * dump left by an earlier crash; when one exists it is read, deleted, and dialog 1234567890 is
 * scheduled, which the screen answers through createCrashDialog. uncaughtException builds the
 * report from the stack trace and build fields, saves it, then passes the exception to the handler
 * captured at install, so the platform's usual crash handling still runs. install and uninstall
 * are meant to be called in pairs.
 */
package com.brirobex.SoloTrial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

class CrashReporter implements Thread.UncaughtExceptionHandler {
	private Thread.UncaughtExceptionHandler previousHandler;
	/**
	 * Set by install and cleared by uninstall; every file and dialog method works through it.
	 */
	private Activity activity;
	private String crashDump;
	
	/**
	 * Set to true when a dump is found and never reset in this class; BaseActivity reads it
	 * through hasCrashDump.
	 */
	public boolean crashDumpFound = false;
	
    public CrashReporter() { }
    
    public void install(Activity activity) {
        this.activity = activity;
        
        // Captures the predecessor only once. A second install without uninstall would otherwise
        // record this reporter as its own predecessor and call itself when delegating. The
        // predecessor may be null (a JVM has no default handler), so test for this reporter too.
        if (previousHandler == null && Thread.getDefaultUncaughtExceptionHandler() != this) {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        
        Thread.setDefaultUncaughtExceptionHandler(this);
        checkForCrashDump();
    }
    
    public void uninstall() {
        // Restores when a predecessor is held, or when this reporter is current with none, which
        // puts back null.
        if (previousHandler != null || Thread.getDefaultUncaughtExceptionHandler() == this) {
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
            previousHandler = null;
            activity = null;
        }
    }
    
    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
    	// Failures while building or saving the report are caught so the exception is still passed
    	// on below.
    	try {
    		Log.v("CRASH", "Crash handler called");
            StringWriter sWriter = new StringWriter();
            PrintWriter pWriter = new PrintWriter(sWriter);
            
            exception.printStackTrace(pWriter);
            String report = "Crash dump:\n\n";
            report += sWriter.toString();
            pWriter.close();
            
            report += "\nAndroid Firmware: " + Build.VERSION.RELEASE + "\n" +
            		  "Device Manufacturer: " + Build.MANUFACTURER + "\n" +
            		  "Device Model: " + Build.MODEL;
            
            com.apsalar.sdk.c.a("e_App_Crashed", "Trace", report);
            
            // With no activity set, saveCrashDump's own catch absorbs the failure and no dump is
            // written.
            saveCrashDump(report);
       } catch (Exception e) {
    	   e.printStackTrace();
       }
        
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, exception);
        }
    }
    
    public void sendCrashEmail(String report) {
        if (activity != null) {
        	Log.v("CRASH", "Sending email");
            String email = "crash-reports@mail.example";
            String subject = "CRASH REPORT: ";
            
            try {
            	PackageInfo pi = activity.getPackageManager().getPackageInfo("com.brirobex.SoloTrial", 0);
    			// When the package lookup fails, the subject keeps whatever was appended before
    			// the exception.
    			subject += activity.getPackageManager().getApplicationLabel(pi.applicationInfo) + " v" + pi.versionName;
    			
    			if (DeviceUtils.isLiteEdition()) {
    				subject += " (Freemium)";
    			}
    		} catch (Exception e) {
    			// keep the default subject
    		}
            
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            // This MIME type narrows the chooser to apps that handle email messages.
            sendIntent.setType("message/rfc822");
            sendIntent.putExtra(Intent.EXTRA_TEXT, report);
            activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.ch_email_chooser)));
        }
    }
    
    private void saveCrashDump(String text) {
    	try {
    		// MODE_PRIVATE replaces any earlier dump, so only the latest crash is kept.
    		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(activity.openFileOutput("CrashDump.txt", Context.MODE_PRIVATE)));
    		out.write(text);
    		out.flush();
    		out.close();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Appends a newline after each line and deletes the file after reading, so one dump is offered
     * once; on failure it returns whatever was read, possibly an empty string.
     */
    private String readCrashDump() {
    	String crashDump = "";
    	
    	try {
    		FileInputStream fis = activity.openFileInput("CrashDump.txt");
    		BufferedReader in = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
    		String line;
    		
    		for (line = in.readLine(); line != null; line = in.readLine()) {
    			crashDump += line + "\n";
    		}
    		in.close();
    		
    		File f = activity.getFileStreamPath("CrashDump.txt");
    		f.delete();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	return crashDump;
    }
    
    public void checkForCrashDump() {
    	File f = activity.getFileStreamPath("CrashDump.txt");
    	
    	if (f.exists() && f.isFile() && activity != null) {
    		Log.v("CRASH", "Crashdump found");
    		crashDumpFound = true;
    		crashDump = readCrashDump();
    		
    		// Uses the id that onCreateDialog maps to createCrashDialog.
    		DeviceUtils.showDialogDelayed(activity, 1234567890);
    	}
    }
    
    public Dialog createCrashDialog() {
    	AlertDialog result = null;
    	
    	// Returns null once uninstall has cleared the activity.
    	if (activity != null) {
    		String prompt = activity.getString(R.string.ch_email_prompt) + "\n\n" + crashDump;
    		
	    	result = new AlertDialog.Builder(activity)
	        			.setTitle(R.string.ch_oops)
	        			.setMessage(prompt)
	        			.setPositiveButton("Send E-Mail", new DialogInterface.OnClickListener() {
	        				@Override
	        				public void onClick(DialogInterface dialog, int whichButton) { sendCrashEmail(crashDump); }
	        			})
	        			.setNegativeButton(android.R.string.cancel, null)
	        			.create();
    	}
    	
    	return result;
    }
}
