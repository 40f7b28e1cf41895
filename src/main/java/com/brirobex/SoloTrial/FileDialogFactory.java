/*
 * Builds Android alert dialogs that save, load and delete recording files in one folder, where
 * only names ending in "." plus fileExtension are listed. Callers register a SaveListener or
 * LoadListener, and the factory hands it a full path made as recordingsPath + "/" + name. It turns
 * the listener's boolean result into a toast when showToasts is set. Save clicks go to
 * SaveClickListener, which may first ask before overwriting, and then to SaveResultNotifier. Each
 * button of the dialogs built here ends by calling dismissDialogs.
 */
package com.brirobex.SoloTrial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

public class FileDialogFactory {
    /**
     * onSave gets the full path, with the extension already added. Returning true gives the
     * success toast and false gives the error toast that names the path.
     */
    interface SaveListener {
        boolean onSave(String filename);
    }
    /**
     * onLoad gets recordingsPath + "/" + the selected name. Its return value picks the success or
     * error toast.
     */
    interface LoadListener {
        boolean onLoad(String filename);
    }
    /**
     * Folder under the external storage root. It is listed for both dialogs and is the prefix of
     * every save, load and delete path.
     */
    public String recordingsPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Solo/Recordings";
    /**
     * When true, each dialog first checks the storage state and shows the error dialog instead if
     * storage is unusable.
     */
    public boolean checkStorage = true;
    /**
     * Controls only the result toasts for load and save. A load that throws still shows its error
     * toast when this is false.
     */
    public boolean showToasts = true;
    public String fileExtension = "solo";
    public String dialogTitle;
    public String emptyFolderMessage;
    
    /**
     * Package-private so that SaveResultNotifier can reach it through SaveClickListener.factory.
     */
    SaveListener saveListener;
    private LoadListener loadListener;

	/**
	 * Removes the activity's managed dialogs for all three ids, whichever one is open. Any
	 * exception is ignored.
	 */
	public static void dismissDialogs(Activity activity)
	{
		try{
			activity.removeDialog(FILE_SAVE);
			activity.removeDialog(FILE_LOAD);
			activity.removeDialog(FILE_EXPORT);
		}catch(Exception x){
			//ok
		}
	}

	public FileDialogFactory(Context context){
		dialogTitle = context.getString(R.string.fd_load_save_file);
		emptyFolderMessage = context.getString(R.string.fd_empty_folder);
	}

	private static final int FILE_SAVE = 1000;
	private static final int FILE_LOAD = 1001;
	private static final int FILE_EXPORT = 1003;

	/**
	 * Returns the names in path that end in "." + fileExtension, sorted in case-sensitive String
	 * order. It returns null when File.list does, for example when the folder does not exist.
	 */
	private CharSequence[] listFiles(String path, String extension) {
		String[] files = new File(path).list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith("."+fileExtension);
			}
		});
		if (files != null) Arrays.sort(files);
		return files;
	}

	/**
	 * MEDIA_MOUNTED always passes. MEDIA_MOUNTED_READ_ONLY passes only when readOnly is true, and
	 * any other state fails. Save asks with false and load with true.
	 */
	boolean isExternalStorageUsable(boolean readOnly) {
		boolean ok = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			ok = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) && readOnly) {
			// We can only read the media
			ok = true;
		} else {
			// Something else is wrong. It may be one of many other states, but all we need
			//  to know is we can neither read nor write
			ok = false;
		}
		return ok;  
	}  

	/**
	 * Shown in place of the file dialog when storage is unusable. Its OK button only dismisses.
	 */
	private Dialog createErrorDialog(final Activity activity) {
		return new AlertDialog.Builder(activity)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(dialogTitle)
		.setMessage(R.string.fd_io_error)
		.setPositiveButton(android.R.string.ok, new DismissListener(activity))
		.create();
	}


	/**
	 * Shows the file list with nothing checked; tapping a name copies it into the name box so it
	 * can be overwritten or deleted. Save is handled by SaveClickListener.
	 */
	public Dialog createSaveDialog(final Activity activity) {
		Dialog dialog = null;

		if(checkStorage && !isExternalStorageUsable(false))
		{
			dialog = createErrorDialog(activity);
		}
		else
		{
			final CharSequence[] files = listFiles(recordingsPath, fileExtension);

			final LayoutInflater inflater = LayoutInflater.from(activity);
			View view = inflater.inflate(R.layout.file_save_dialog,
					(ViewGroup) activity.findViewById(R.id.file_save_root));
			final EditText input = (EditText) view.findViewById(R.id.file_save_as);
			((TextView) view.findViewById(R.id.file_save_location)).setText(recordingsPath);

			dialog = new AlertDialog.Builder(activity)
			.setIcon(android.R.drawable.ic_menu_save)
			.setTitle(dialogTitle)
			.setSingleChoiceItems(files, -1, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					input.setText(files[which]);
				}
			})
			.setView(view)
			.setPositiveButton(R.string.save, new SaveClickListener(this, input, activity))
			.setNeutralButton(R.string.delete, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					try
					{
						// The name is used exactly as typed: unlike Save, no extension is added.
						// So "take1" does not find "take1.solo".
						String filename = recordingsPath + "/" + input.getText().toString();
						final File file = new File(filename);
						// A missing name or a directory gets the error toast and no prompt.
						if(file.exists() && file.isFile())
						{
							AlertDialog alert = new AlertDialog.Builder(activity)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.fd_delete_prompt)
							.setMessage(activity.getString(R.string.fd_delete_prompt_msg)+" "+input.getText().toString()+"?")
							.setPositiveButton(android.R.string.yes, new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									// The result of File.delete picks which toast is shown.
									Toast.makeText(activity, file.delete() ? R.string.fd_file_deleted : R.string.fd_error_deleting_file, Toast.LENGTH_SHORT).show();
								}
							})
							.setNegativeButton(android.R.string.cancel, null)
							.create();
							alert.show();
						}
						else
						{
							Toast.makeText(activity, R.string.fd_error_deleting_file, Toast.LENGTH_SHORT).show();
						}
					}
					catch(Exception x)
					{
						x.printStackTrace();
					}
					dismissDialogs(activity);
				}
			})

			.setNegativeButton(android.R.string.cancel, new DismissListener(activity))
			.create();
		}
		return dialog;
	}
	
	/**
	 * Lists the files with the first one checked, and offers Load, Delete and Cancel. An empty or
	 * missing folder gets a plain message dialog instead.
	 */
	public Dialog createLoadDialog(final Activity activity) {
		Dialog dialog = null;

		if(checkStorage && !isExternalStorageUsable(true))
		{
			dialog = createErrorDialog(activity);
		}
		else
		{
			final CharSequence[] files = listFiles(recordingsPath, fileExtension);

			// files is null when the folder is missing, so both null and empty lead to the
			// emptyFolderMessage dialog.
			if (files != null && files.length != 0) {
				final LayoutInflater inflater = LayoutInflater.from(activity);
				View view = inflater.inflate(R.layout.file_save_dialog,
						(ViewGroup) activity.findViewById(R.id.file_save_root));

				TextView locationView = (TextView) view.findViewById(R.id.file_save_location);
				final EditText input = (EditText) view.findViewById(R.id.file_save_as);
				// Reuses the save layout. The name box is hidden but still holds the selected
				// name, which Load and Delete read.
				input.setVisibility(View.GONE);
				// Matches the checked item 0, so pressing Load without tapping a name loads the
				// first file in sorted order.
				input.setText(files[0]);
				view.findViewById(R.id.file_save_prompt).setVisibility(View.GONE);
				locationView.setText(recordingsPath);

				dialog = new AlertDialog.Builder(activity)
				.setIcon(android.R.drawable.ic_menu_set_as)
				.setTitle(dialogTitle)
				.setSingleChoiceItems(files, 0, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						input.setText(files[which]);
					}
				})
				.setView(view)
				.setPositiveButton(R.string.load, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						boolean success = false;
						String filename = input.getText().toString();
						String path = recordingsPath + "/" + filename;
						try {
							// With no listener, success stays false and the error toast is shown.
							if(loadListener != null)
								success = loadListener.onLoad(path);
							if(showToasts)
							{
								if(success)
									Toast.makeText(activity, R.string.fd_load_ok, Toast.LENGTH_SHORT).show();
								else
									Toast.makeText(activity, activity.getString(R.string.fd_load_error)+" "+filename, Toast.LENGTH_LONG).show();
							}
						} catch (Exception x) {
							// This toast ignores showToasts.
							x.printStackTrace();
							Toast.makeText(activity, activity.getString(R.string.fd_load_error)+" "+filename, Toast.LENGTH_LONG).show();
						}
						dismissDialogs(activity);
					}
				})
				.setNeutralButton(R.string.delete, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						try
						{
							String filename = recordingsPath + "/" + input.getText().toString();
							final File file = new File(filename);
							if(file.exists() && file.isFile())
							{
								AlertDialog alert = new AlertDialog.Builder(activity)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setTitle(R.string.fd_delete_prompt)
								.setMessage(activity.getString(R.string.fd_delete_prompt_msg)+" "+input.getText().toString()+"?")
								.setPositiveButton(android.R.string.yes, new OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										Toast.makeText(activity, file.delete() ? R.string.fd_file_deleted : R.string.fd_error_deleting_file, Toast.LENGTH_SHORT).show();
									}
								})
								.setNegativeButton(android.R.string.cancel, null)
								.create();
								alert.show();
							}
							else
							{
								Toast.makeText(activity, R.string.fd_error_deleting_file, Toast.LENGTH_SHORT).show();
							}
						}
						catch(Exception x)
						{
							x.printStackTrace();
						}
						dismissDialogs(activity);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DismissListener(activity))
				.create();
			} else {
				dialog = new AlertDialog.Builder(activity)
				.setIcon(android.R.drawable.ic_menu_set_as)
				.setTitle(dialogTitle)
				.setMessage(emptyFolderMessage)
				.setPositiveButton(android.R.string.ok, new DismissListener(activity)).create();
			}
		}
		return dialog;
	}

    public void setSaveListener(SaveListener saveListener) {
	    this.saveListener = saveListener;
    }

    public void setLoadListener(LoadListener loadListener) {
	    this.loadListener = loadListener;
    }

	/**
	 * Button handler that does nothing but call dismissDialogs for its activity.
	 */
	class DismissListener implements DialogInterface.OnClickListener {
		Activity activity;

		public DismissListener(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dismissDialogs(activity);			
		}
	}

}
