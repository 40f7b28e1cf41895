/*
 * Records guitar notes and chord strums with their timing, plays them back on a background thread,
 * saves and loads them as XML, and exports them to WAV through AudioRenderer. While recording,
 * addNote stamps each note with its offset from startMillis and its gap in milliseconds since the
 * previous note. Playback waits out each gap, drives ChordPlayer, and posts showNote to the
 * ChordImage view. The state, notes, noteIndex, startMillis and totalDuration fields are shared
 * between the UI callbacks, a Handler timer that calls updateTimeDisplay, and the playback thread.
 * setupView must run before the start, stop, seek or load methods, because they use views and
 * buttons that are only assigned there.
 */
package com.brirobex.SoloTrial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;

/**
 * Singleton that ties the recording drawer UI to the list of recorded notes. The playback thread
 * reads state after each wait, and changing state is how every other method stops it.
 */
public class Fretboard {
	
	// global fingerboard states
	enum RecordingState {
		/**
		 * updateTimeDisplay treats EPaused like EStopped. pausePlayback sets EPaused even when
		 * nothing was playing.
		 */
		ERecording, EStopped, EPlaying, EPaused
	};
	
	private final ChordPlayer player =  ChordPlayer.instance;
	private final PurchaseManager purchaseManager =  PurchaseManager.INSTANCE;
	
	/**
	 * Seek bar maximum. A progress value maps to totalDuration * progress / 1000, so 250 on an
	 * 8000 ms recording means 2000 ms.
	 */
	private final float progressScale = 1000.0f;
	
	// the main fretboard image view
	private ChordImage chordImage;
	/**
	 * Shown only for chord notes; showNote hides it for single notes.
	 */
	private TextView chordNameText;
	
	// the chord that's currently shown
	private String currentChord = "000000";
	
	// the highest fret that was picked when recording
	private int maxFret = -1;
	
	// ui state, enabled or disabled
	private boolean active;
	
	// the UI of the recording area
	private SlidingDrawer recordingDrawer;
	/**
	 * Switched between record_tab_on and record_tab_off to show whether recording is running.
	 */
	private ImageView recordHandle;
	private TextView lengthText;
	private TextView positionText;
	private SeekBar seekBar;
	/**
	 * Both buttons are null until setupView assigns them, and start, stop and pause call them
	 * unconditionally.
	 */
	private StartStopButton recordButton;
	private StartStopButton playButton;
	
	// the chords that were played
	private ArrayList<RecordedNote> notes = new ArrayList<RecordedNote>(100);
	
	// the total length of the recording in milliseconds
	private long totalDuration;
	
	// recording state
	RecordingState state = RecordingState.EStopped;
	
	// the last time a note was added.
	private long lastNanoTime;
	
	// the wall-clock time at which the recording (or playback) started
	private long startMillis;
		
	// used for replay
	private int noteIndex;
	/**
	 * Holds the most recently started playback thread, so that pausePlayback can interrupt its
	 * timed wait.
	 */
	private Thread playbackThread;
	
	// singleton
	public static final Fretboard INSTANCE = new Fretboard();
	/**
	 * Only INSTANCE is used; every field starts in the stopped, empty state.
	 */
	Fretboard() {
	}
	
	/**
	 * Discards the current recording and restarts the clock. Any running playback is paused first.
	 */
	public void startRecording() {
		if (state == RecordingState.EPlaying) {
			pausePlayback();
		}
		com.apsalar.sdk.c.a("g_Record");
		
		notes.clear();
		setNoteIndex(0);
		
		state = RecordingState.ERecording;
		
		// HACK, assume we added the first note immediately
		lastNanoTime = System.nanoTime();
		// Zero point both for each note's time and for the elapsed time that updateTimeDisplay
		// shows.
		startMillis = System.currentTimeMillis();
				
		totalDuration = 0;
		recordButton.setChecked(true);
		recordHandle.setImageResource(R.drawable.record_tab_on);
		updateTimeDisplay();
	}

	/**
	 * Changes only the state and the UI; the notes are kept, so playback or resumeRecording can
	 * use them afterwards.
	 */
	public void stopRecording() {
		state = RecordingState.EStopped;
		recordButton.setChecked(false);
		recordHandle.setImageResource(R.drawable.record_tab_off);
		updateTimeDisplay();
	}

	/**
	 * Continues recording from the note at noteIndex and drops every later note. For example, with
	 * 10 notes and noteIndex 3, notes 4 to 9 are removed and 4 remain.
	 */
	public void resumeRecording() {
		if (state == RecordingState.EPlaying) {
			pausePlayback();
		}
		
		// When noteIndex is already the last index, there is nothing to drop.
		if (noteIndex < notes.size() - 1) {
			notes.subList(noteIndex + 1, notes.size()).clear();
		}
		
		state = RecordingState.ERecording;

		long time = currentNoteOffset();
		
		recordButton.setChecked(true);
		recordHandle.setImageResource(R.drawable.record_tab_on);
		
		// Backdates the clock by the kept note's offset so new notes follow it. If that note is at
		// 2500 ms, a note added 300 ms later gets the time 2800.
		startMillis = System.currentTimeMillis() - time ;
		totalDuration = time;
		updateTimeDisplay();
		// The first new note's gap is measured from this moment, not from when the kept note was
		// originally played.
		lastNanoTime = System.nanoTime();
	}
	
	// returns the time since the start of the recording of the current note
	private long currentNoteOffset() {
		// Returns 0 for index 0 without reading the list, so it also works on an empty recording.
		return noteIndex > 0 ? notes.get(noteIndex).time : 0;
	}

	public RecordingState getState() {
		return state;
	}
	
	// adds a note to the recording
	public void addNote(String chord, int fret, int string, float volume) {
		
		// A null chord marks a single fretted note. It is stored with the chord "-", which
		// playback and showNote use to tell single notes from chord strums.
		RecordedNote note = new RecordedNote();
		
		// the chord name
		note.chord = (chord == null) ? "-" : ChordNameRegistry.INSTANCE.getChordName(chord);
		
		// the chord signature
		note.sig = (chord == null) ? "000000" : chord;

		// Negative frets are stored as 0, while maxFret below still sees the raw value.
		note.fret = Math.max(fret, 0);
		note.string = string;
		note.volume = volume;
		
		// Keeps the highest fret so that playback can size the visible fret range through
		// setFretRange.
		maxFret = Math.max(maxFret, fret);
		
		// calculate timing
		long nanoTime = System.nanoTime(); 
		long millisTime = System.currentTimeMillis();

		// Gap from the monotonic nanoTime, for example 250,000,000 ns gives 250 ms. Playback waits
		// for this gap before the note.
		note.timeSinceLastNote = (nanoTime - lastNanoTime) / 1000000;
		// Offset on the wall clock from the start, used for seeking and for the time display.
		note.time = millisTime - startMillis;
		// The newest note's time is the recording length.
		totalDuration = note.time; 
		
		lastNanoTime = nanoTime;
		
		notes.add(note);
		// While recording, noteIndex always points at the newest note, which is where
		// resumeRecording would continue.
		setNoteIndex(notes.size() - 1);
	}
	
	public void startPlayback() {

		// Starting playback ends any recording in progress.
		if (state == RecordingState.ERecording) {
			stopRecording();
		}
		// An empty recording has nothing to play, so the button goes back to play.
		if (notes.isEmpty()) {
			playButton.setChecked(false);
			return;
		}
		
		// Playback that ended at the last note starts again from the first note.
		if (noteIndex == notes.size() - 1) {
			setNoteIndex(0);
		}
		
		state = RecordingState.EPlaying;
		playButton.setChecked(true);

		// Backdated so the elapsed time shown by updateTimeDisplay reaches the current note's
		// offset when the thread plays it, after waiting its gap.
		startMillis = System.currentTimeMillis() - currentNoteOffset() + (noteIndex > 0 ? notes.get(noteIndex).timeSinceLastNote : 0);
		// Widens the fretboard to the highest fret recorded or loaded.
		setFretRange(maxFret);

		// The thread copies the list reference, index, chord, player and image when it starts, and
		// re-reads only state in each loop.
		playbackThread = new Thread() {
			
			@Override
			public void run() {
				try {
				
					// If loadRecording replaces the list, this thread keeps playing the list it
					// started with.
					ArrayList<RecordedNote> notes = Fretboard.this.notes;
					int numofNotes = notes.size();
					int noteIndex = Fretboard.this.noteIndex;
					String currentChord = Fretboard.this.currentChord;
					final ChordPlayer player = Fretboard.this.player;
					final ChordImage chordImage = Fretboard.this.chordImage;
					BlockingQueue<Object> sleepQueue
						= new ArrayBlockingQueue<Object>(1);
					// Sets the starting note's chord on the player before anything sounds.
					player.setChord(notes.get(noteIndex).sig);
					// Milliseconds spent handling the previous note.
					long frametime = 0;
					while (noteIndex < numofNotes) {
						
						final RecordedNote note = notes.get(noteIndex);
						// Subtracts the handling time from the gap so timing does not drift. A 200
						// ms gap after 15 ms of handling waits 185 ms; a negative result becomes
						// 0.
						long time = Math.max(0, note.timeSinceLastNote - frametime);
						sleepQueue.poll(time, TimeUnit.MILLISECONDS);
						
						// After each wait, stops as soon as pause, stop or recording has changed
						// the state.
						if (state != RecordingState.EPlaying) {
							return;
						}
						final long currentNanos = System.nanoTime();
						
						// The player's chord is changed only when the signature differs from the
						// last one played.
						boolean chordChanged = !note.sig.equals(currentChord);
						if (chordChanged) {
							player.setChord(note.sig);
							currentChord = note.sig;
						}
						
						// View changes must run on the UI thread, so showNote is posted to the
						// image view.
						chordImage.post(new Runnable() {
							
							@Override
							public void run() {
								showNote(note);
							}
						});
						// The chord name "-" marks a note that addNote recorded without a chord.
						boolean singleNote = note.chord.equals("-");
						
						// play the note
						if(singleNote)
						{
							player.playNote(note.fret, note.string, note.volume);
						}else
						{
							// The player receives 6 - string, so string 1 becomes 5 and string 6
							// becomes 0.
							player.playString(6 - note.string, note.volume);
						}

						// Publishes progress; when it reaches the last index, updateTimeDisplay
						// pauses playback.
						setNoteIndex(noteIndex);
						frametime = (System.nanoTime() - currentNanos) / 1000000;
						
						noteIndex++;
					}
				
				} catch (Exception e) {
					// Any exception, including the interrupt from pausePlayback, ends the thread
					// after printing the stack trace.
					e.printStackTrace();
				}
			}
		};
		// A daemon thread does not keep the process alive.
		playbackThread.setDaemon(true);
		playbackThread.setPriority(Thread.MAX_PRIORITY);
		
		playbackThread.start();
	}
	
	/**
	 * Sets EPaused whatever the previous state was, so callers also use it to halt everything.
	 */
	public void pausePlayback() {
		state = RecordingState.EPaused;
		playButton.setChecked(false);

		Thread playbackThread = Fretboard.this.playbackThread;
		
		// Interrupting wakes the thread's timed poll; the thread then exits without playing
		// further notes.
		if (playbackThread != null && playbackThread.isAlive()) {
			playbackThread.interrupt();
		}
		
	}

/**
 * Sets the highest fret that shall be visible.
 * @param frets the highest fret shown.
 */
	public void setFretRange(int frets){
			// The new range is also stored as maxFret, which showNote compares single notes
			// against.
			maxFret = frets;
		    chordImage.invalidateLayout();
			chordImage.setMaxFrets(frets);
		}
	
	// also updated from the playback thread
	private synchronized void setNoteIndex(int noteIndex) {
		// Both the UI thread and the playback thread write the index through this synchronized
		// setter.
		this.noteIndex = noteIndex;
	}
	
	// the progress value in the range from 0 to 1000
	public void seekTo(int progress) {
		// Converts a seek bar value to a time. With totalDuration 8000 and progress 250, this
		// gives 2000 ms.
		long millis = (long) ((float) totalDuration * progress / progressScale);

		RecordedNote compare = new RecordedNote();
		compare.time = millis;

		// Binary search by time through RecordedNote.compareTo. This relies on notes being in time
		// order, which holds because addNote appends notes and loading rebuilds times as running
		// sums.
		int index = Collections.binarySearch(notes, compare);
		if (index < 0) {
			// A miss gives the insertion point, which is the first later note. With times 0, 1000
			// and 3000 and a target of 2000, binarySearch returns -3, so the index is 2.
			index = -index - 1;
		}

		
		// A point past the last note, or the note already selected, changes nothing.
		if (index != noteIndex && index >= 0 && index < notes.size()) {
			
			setNoteIndex(index);
			updateTimeDisplay();
			// The seek bar callback runs on the UI thread, so showNote is called directly here.
			showNote(notes.get(noteIndex));
		}
	}
	
	
	/**
	 * Switches ChordImage between chord mode and single-note mode, depending on whether the chord
	 * name is "-".
	 */
	private void showNote(RecordedNote note) {

		final ChordImage chordImage = this.chordImage;
		
		if (!note.chord.equals("-")) {
		

			// Relayout happens only when the mode actually changes.
			if (! chordImage.getChordMode()) {
				chordImage.setChordMode(true);
				chordImage.invalidateLayout();
			}
			// currentChord tracks what ChordImage shows, so the same chord is not redrawn;
			// setupView resets it for new views.
			boolean chordChanged = !note.sig.equals(currentChord);
			if (chordChanged) {
				chordImage.setChord(note.sig, false, SettingsActivity.AppSettings.instance.leftyChords );
				chordNameText.setText(note.chord);
				currentChord = note.sig;
			}
			chordNameText.setVisibility(View.VISIBLE);
			// The highlighted string is 6 - string + 1, so string 1 maps to 6 and string 6 maps to
			// 1.
			chordImage.setHighlightedString(6 - note.string + 1);
			
		} else {

			if (chordImage.getChordMode()) {
				chordImage.setChordMode(false);
				chordImage.invalidateLayout();
			}
			
			// Widens the fret range when a single note lies beyond it.
			if (note.fret > maxFret) {
				setFretRange(note.fret);
			}
			
			if (note.fret > maxFret) {
				setFretRange(note.fret);
			}
			chordNameText.setVisibility(View.GONE);
			// Uses the same string mapping as chord mode and highlights the note's fret.
			chordImage.setHighlight(6 - note.string + 1, note.fret);
		}
	}

	/**
	 * Does nothing while the drawer is closed; the drawer-open listener and the Handler loop call
	 * it again.
	 */
	private void updateTimeDisplay() {
		if (recordingDrawer.isOpened()) {
			// Elapsed time on the clock shared by recording and playback.
			long millis = System.currentTimeMillis() - startMillis;

			// While recording, the length text grows with the elapsed time, shown as minutes and
			// seconds.
			if (state == RecordingState.ERecording) {
				Time time = new Time();
				time.set(millis);
				lengthText.setText(time.format("%M:%S"));
			}

			if (state == RecordingState.ERecording || state == RecordingState.EPlaying) {
				// Reaching the last note ends playback here by pausing, which also unchecks the
				// play button.
				if (state == RecordingState.EPlaying && noteIndex == notes.size() - 1) {
					pausePlayback();
				} else {

					// Ratio of elapsed time to length, so 2000 of 8000 ms gives 250. While
					// recording, the elapsed time passes the last note's time, so progress can go
					// past 1000, and the position then copies the length text.
					int progress = (int) ((float) millis / totalDuration * progressScale);
					seekBar.setProgress(progress);

					Time time = new Time();
					time.set(millis);
					positionText.setText((progress >= progressScale) ? lengthText.getText() : time.format("%M:%S"));
				}

			}

			// When stopped or paused, the position comes from the seek bar rather than the clock,
			// so a seek shows its target time.
			if (state == RecordingState.EStopped || state == RecordingState.EPaused) {
				Time time =  new Time(); 
				time.set((long)((float)totalDuration * seekBar.getProgress() / progressScale));
				positionText.setText(time.format("%M:%S"));
				
				time.set(totalDuration);
				lengthText.setText(time.format("%M:%S"));
			}
		}
	}
	
	/**
	 * Writes the notes as XML with their gaps but not their absolute times, which loading
	 * rebuilds. Any exception is printed and gives false.
	 */
	public boolean saveRecording(Context context, String filename) {
		boolean result = false;
		try {
			Log.v("SOLO", "Saving " + filename);
	
			
			StringBuilder sb = new StringBuilder();
			sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n\n");
	
			sb.append("<Recording version=\"");
			sb.append("1");
			sb.append("\" >\n\n");
	
			sb.append("\t<Clip>\n");
			
			
			ArrayList<RecordedNote> notes = this.notes;
			int numofNotes = notes.size();
			// Writes one self-closing Note element per recorded note.
			for (int i = 0; i < numofNotes; i++) {
				RecordedNote note = notes.get(i);
				
				sb.append("\t\t<Note ");
				sb.append("chord=\"");
				sb.append(note.chord);
	
				sb.append("\" sig=\"");
				sb.append(note.sig);
	
				sb.append("\" fret=\"");
				sb.append(note.fret);
	
				sb.append("\" string=\"");
				sb.append(note.string);
	
				sb.append("\" volume=\"");
				sb.append(note.volume);
				
				sb.append("\" timeSinceLastNote=\"");
				sb.append(note.timeSinceLastNote);
	
				sb.append("\" ");
				sb.append("/>\n");
			}
	
			
			sb.append("\t</Clip>\n\n");
	
			sb.append("</Recording>");
	
			
			FileOutputStream fos = new FileOutputStream(filename);
			// closed even when the write fails
			try (OutputStreamWriter osw = new OutputStreamWriter(fos)) {
				osw.write(sb.toString());
				osw.flush();
			}
			// Becomes true only after the write and flush complete.
			result = true;
	
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Parses into a new list and swaps it in only if parsing succeeds; on any exception it returns
	 * false and keeps the current notes.
	 */
	public boolean loadRecording(Context context, String filename) {
		
		Log.v("SOLO", "Loading " + filename);

		ArrayList<RecordedNote> notes = new ArrayList<RecordedNote>();

		XmlPullParser parser = Xml.newPullParser();

		try (FileInputStream fis = new FileInputStream(filename)) {
			parser.setInput(new InputStreamReader(fis));

			RecordedNote note = null;
			
			// The range starts at 4 frets and is raised to the highest fret that is loaded.
			maxFret = 4;
			int eventType = parser.getEventType();
			boolean done = false;
			int time = 0;
			// iterate over the xml snippet.
			// we'll get a new tag every time a
			// note contained in the snippet begins
			// or ends.
			while ((eventType != XmlPullParser.END_DOCUMENT && !done)) {
				String name = null;
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					name = parser.getName();
					// Attribute names are matched case-insensitively, and a missing attribute
					// keeps the RecordedNote default: chord "-", sig "000000", volume 1.0.
					if (name.equalsIgnoreCase("Note")) {
						note = new RecordedNote();
						int attributeCount = parser.getAttributeCount();
						for (int i = 0; i < attributeCount; i++) {
							String attributeName = parser.getAttributeName(i);
							if (attributeName.equalsIgnoreCase("chord")) {
								note.chord = parser
										.getAttributeValue(i);
							} else if (attributeName.equalsIgnoreCase("sig")) {
								note.sig = parser.getAttributeValue(i);
								
							} else if (attributeName.equalsIgnoreCase("fret")) {
								note.fret = Integer.parseInt(parser
										.getAttributeValue(i));
								maxFret = Math.max(maxFret, note.fret);
								
							} else if (attributeName.equalsIgnoreCase("string")) {
								note.string = Integer.parseInt(parser.getAttributeValue(i));

							} else if (attributeName.equalsIgnoreCase("volume")) {
								note.volume = Float.parseFloat(parser.getAttributeValue(i));
							} else if (attributeName.equalsIgnoreCase("timeSinceLastNote")) {
								note.timeSinceLastNote =  Integer.parseInt(parser.getAttributeValue(i));
							}
						}
					} else if (name.equalsIgnoreCase("Clip")) {
					} else if (name.equalsIgnoreCase("Recording")) {
						int attributeCount = parser.getAttributeCount();
						for (int i = 0; i < attributeCount; i++) {
							String attributeName = parser.getAttributeName(i);
							if (attributeName.equalsIgnoreCase("version")) {
								// A version that is not numeric makes parseInt throw, which fails
								// the whole load.
								Integer.parseInt(parser.getAttributeValue(i));
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					name = parser.getName();
					if (name.equalsIgnoreCase("Note")) {
						
						// Rebuilds absolute times as running sums of the gaps, so gaps of 0, 500
						// and 250 give times 0, 500 and 750.
						time += note.timeSinceLastNote;
						note.time = time;
						notes.add(note);
					}
					if (name.equalsIgnoreCase("Clip")) {
						// Parsing ends at the close of the first Clip.
						done = true;
					}
					break;
				}
				eventType = parser.next();
			}
		
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		int numofNotes = notes.size();
		this.notes = notes;
		// Playback of a loaded recording starts at its first note.
		this.noteIndex = 0;
		startMillis = System.currentTimeMillis();
		// The recording length is the last note's time, or 0 for an empty clip.
		totalDuration = numofNotes > 0 ? notes.get(numofNotes -1).time : 0;
		seekBar.setProgress(0);
		updateTimeDisplay();
		if (numofNotes > 0) {
			chordImage.invalidateLayout();
			chordImage.setMaxFrets(maxFret);
			// Shows the first note so the fretboard matches the loaded recording.
			showNote(notes.get(0));
		}
		return true;
	}
	
	public boolean isRecordingEnabled() {
		// Recording requires API level 7 or later.
		return DeviceUtils.isApiAtLeast( 7 );
	}
	/**
	 * Initializes all the views in the view tree starting at <code>view</code> with the default
	 * settings.
	 * 
	 */
	public void setupView(final Activity activity, View view) {
		
		// recording
		recordingDrawer = (SlidingDrawer) view.findViewById(R.id.drawer_recording_pane);
		recordHandle = (ImageView) view.findViewById(R.id.drawer_rec_handle);
		
		lengthText = (TextView) view.findViewById(R.id.timebar_lenght);
		positionText = (TextView)view.findViewById(R.id.timebar_pos);
		
		seekBar = (SeekBar) view.findViewById(R.id.seekBar);
		// The seek bar range matches progressScale, so progress values convert directly to time.
		seekBar.setMax((int)progressScale);
		
		chordNameText = (TextView) view.findViewById(R.id.rec_chord_name);
		chordImage = (ChordImage) view.findViewById(R.id.chordViewImg);
		chordImage.setChord("000000", false, SettingsActivity.AppSettings.instance.leftyChords);
		// the new views show no chord yet, so showNote must not skip the next one as already shown
		currentChord = "000000";
		chordImage.setPlayOnTouch(false);
		
		// When recording is unavailable, the whole view is hidden and active stays false. The
		// timer loop then never starts and stopAndDeactivate does nothing.
		if (!isRecordingEnabled()) {
			view.setVisibility(View.GONE);
		} else {
			// With the hide setting on, the drawer stays invisible while it is closed.
			if (SettingsActivity.AppSettings.instance.hideRecordingPane) {
				recordingDrawer.setVisibility(View.INVISIBLE);
			}
			
			active = true;
			
			// The display is refreshed on opening, because updateTimeDisplay skips its work while
			// the drawer is closed.
			recordingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
				@Override
				public void onDrawerOpened() {
					updateTimeDisplay();
				}
			});
			
			recordingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
				
				@Override
				public void onDrawerClosed() {
					recordingDrawer.setVisibility(SettingsActivity.AppSettings.instance.hideRecordingPane ?
									View.INVISIBLE: View.VISIBLE);
				}
			});
			
			// This radio button chooses between starting a new recording and resuming the current
			// one.
			final RadioButton newRecordRadio = (RadioButton) view.findViewById(R.id.radio_new_rec);

			StartStopButton btnRecord = (StartStopButton) view.findViewById( R.id.btn_rec_pause );
			btnRecord.setOnStartStopListener(new StartStopButton.StartStopListener() {
				
				@Override
				public void onUnchecked() {
					stopRecording();
					Log.v("SOLO", "Recording stopped");
				}
				
				@Override
				public void onChecked() {
					if (newRecordRadio.isChecked()) {
						startRecording();
						Log.v("SOLO", "Recording started");
					} else {
						resumeRecording();
						Log.v("SOLO", "Recording resumed");
					}
					// The drawer closes once recording starts.
					recordingDrawer.animateClose();
				}
			});
			recordButton = btnRecord;
			
			StartStopButton playButton = (StartStopButton) view.findViewById(R.id.btn_play_pause);
			playButton.setOnStartStopListener(new StartStopButton.StartStopListener() {
				
				@Override
				public void onUnchecked() {
					pausePlayback();
					Log.v("SOLO", "Playback stopped");
				}
				
				@Override
				public void onChecked() {
					// If the activity is not a StrumActivity, the cast exception is ignored and
					// playback still starts.
					try {
						((StrumActivity)activity).clearSelection();
					} catch(Exception e) {}
					startPlayback();
					Log.v("SOLO", "Playback started");
				}
			});
			this.playButton = playButton;
			
			
			// The loop refreshes every 100 ms while playing and every 1000 ms otherwise, and
			// re-posts itself only while active is true.
			final Handler handler = new Handler();
			handler.post(new  Runnable() {
				
				@Override
				public void run() {
					try {
						if (active) {
							updateTimeDisplay();
							handler.postDelayed(this, (state == RecordingState.EPlaying) ? 100 : 1000);
						}
					} catch(Exception e) {}
				}
			});
			
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					
					// Only user drags seek. setProgress from updateTimeDisplay also reaches this
					// listener, but with fromUser false.
					if (fromUser) {
						if (state == RecordingState.ERecording) {
							stopRecording();
						}
						if (state == RecordingState.EPlaying) {
							pausePlayback();
						}
						seekTo(progress);
					}
				}
			});
			
			ImageButton saveButton = (ImageButton) view.findViewById(R.id.btn_save_rec);
			saveButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Recording and playback are halted before the save options are shown.
					stopRecording();
					pausePlayback();
					
			        // In the lite edition, while the item can still be bought, the purchase screen
			        // opens instead of the save dialog.
			        if(DeviceUtils.isLiteEdition() && purchaseManager.isPurchasable("solo.save_recordings")) {
			        	purchaseManager.openIapScreen(activity, "solo.save_recordings" );
			        } else {
			        	DeviceUtils.showDialogDelayed(activity, 1004);
			        }					
				}
			});
			

			// Stacks a gold marker, scaled to the save icon's intrinsic size, on top of the icon
			// with a LayerDrawable.
			if(DeviceUtils.isLiteEdition()&& purchaseManager.isPurchasable("solo.save_recordings")){
				Drawable saveIcon = saveButton.getDrawable();
				Bitmap gold = ((BitmapDrawable)activity.getResources().getDrawable(R.drawable.gold)).getBitmap();
				Drawable goldMarker = new BitmapDrawable(activity.getResources(),
						Bitmap.createScaledBitmap(gold,
								saveIcon.getIntrinsicWidth(),
								saveIcon.getIntrinsicHeight(),
								true));
				Drawable[] layers = new Drawable[]{saveIcon,goldMarker};
				saveButton.setImageDrawable(new LayerDrawable(layers));
			}
			
			
			view.findViewById( R.id.btn_load_rec ).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Recording and playback are halted before the load dialog replaces the notes.
					stopRecording();
					pausePlayback();
					DeviceUtils.showDialogDelayed(activity, 1001);
				}
			});
		}
	}
	
	
	public void stopAndDeactivate() {
		// Runs only once while active. Clearing the flag ends the Handler loop at its next run.
		if (active) {
			active = false;
			stopRecording();
			pausePlayback();
		}
	}
	
	public Dialog createSaveDialog(final Activity activity)  {
		FileDialogFactory factory = new FileDialogFactory( activity );
		factory.dialogTitle = activity.getString(R.string.rec_save_recording); 
		factory.setSaveListener(new FileDialogFactory.SaveListener() {
			
			@Override
			public boolean onSave( String filename) {
				// The factory receives saveRecording's result to report success or failure.
				return saveRecording( activity, filename );
			}
		});
		
		return factory.createSaveDialog(activity);
	}
	
	
	public Dialog createExportDialog(final Activity activity)  {
		FileDialogFactory factory = new FileDialogFactory( activity );
		factory.dialogTitle = activity.getString(R.string.rec_export_recording); 
		factory.fileExtension= "wav";
		// Toasts are turned off because ExportTask shows its own result toasts.
		factory.showToasts = false;
		factory.setSaveListener(new FileDialogFactory.SaveListener() {
			
			@Override
			public boolean onSave( final String filename) {

				// Renders on a background thread and reports progress to a horizontal progress
				// dialog on the UI thread.
				class ExportTask extends AsyncTask<Void, Integer, Boolean> {
					
					ProgressDialog progressDialog = new ProgressDialog(activity);
					
					@Override
					protected void onProgressUpdate(Integer... values) {
						updateProgress(values);
					}
					
					@Override
					protected void onPreExecute() {
						
						progressDialog.setMessage(activity.getString(R.string.rec_exporting_file));
						progressDialog.setIndeterminate(false);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						progressDialog.setMax(100);
						progressDialog.setProgress(0);
						progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								// cancel(false) does not interrupt the render; the renderer learns
								// of it through the isCancelled callback below.
								cancel( false );
							}
						});
						progressDialog.show();
						
						super.onPreExecute();
					}
					
					@Override
					protected Boolean doInBackground(Void... params) {
						return exportInBackground(params);
					}
					
					protected Boolean exportInBackground(Void... params) {
						// The renderer receives whichever list Fretboard.notes holds when the
						// background work starts.
						return (new AudioRenderer( activity, new AudioRenderer.RenderListener() {
							@Override
							public void onProgress(int progress) {
								publishProgress(progress);
							}
							@Override
							public boolean isCancelled() {
								return ExportTask.this.isCancelled();
							}
						})).renderToFile( Fretboard.this.notes, filename );
					}
					

					protected void updateProgress(Integer... values) {
						progressDialog.setProgress( values[0]);
					}
					
					@Override
					protected void onPostExecute(Boolean result) {
						onExportFinished( result );
					}
					
					@Override
					protected void onCancelled() {
						// After a cancel, the partly written file is deleted.
						File file = new File(filename);
						if (file.exists() && file.isFile()) {
							file.delete();
						}
						Toast.makeText(activity, R.string.rec_export_cancelled, Toast.LENGTH_SHORT).show();
					};
					
					protected void onExportFinished( Boolean result) { 
						progressDialog.dismiss();
						Toast.makeText(activity, 
								result ? 
										R.string.rec_export_ok : R.string.rec_export_failed, 
								Toast.LENGTH_SHORT).show();
						super.onPostExecute(result);
					}
				};
				new ExportTask().execute();
				// Returns at once; success or failure is reported later by a toast.
				return true;
			}
		});
		
		return factory.createSaveDialog(activity);
	}
	
	
	public Dialog createLoadDialog(final Activity activity) {
		FileDialogFactory factory = new FileDialogFactory( activity );
		factory.dialogTitle = activity.getString(R.string.rec_load_recording); 
		factory.emptyFolderMessage = activity.getString(R.string.rec_no_recordings_available); 
		factory.setLoadListener(new FileDialogFactory.LoadListener() {
			
			@Override
			public boolean onLoad( String filename) {
				return loadRecording( activity, filename );
			}
		});
		
		return factory.createLoadDialog(activity);
	}
	
	public Dialog createSaveOptionsDialog(final Activity activity) {
		CharSequence[] optionNames = new CharSequence[] {
				activity.getString(R.string.rec_save_recording) + " (.solo)",
				activity.getString(R.string.rec_save_recording) + " (.wav)" 
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		Dialog dialog = builder.setTitle(R.string.rec_save_options)
			.setItems( optionNames, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The first item saves the .solo XML format and the second exports a .wav
					// file; each opens a different dialog.
					if (which == 0) {
						DeviceUtils.showDialogDelayed(activity, 1000);
					} else {
						DeviceUtils.showDialogDelayed(activity, 1003);
					}
				}
			}).create();
		return dialog;
	}
	
	public void toggleDrawer() {
		recordingDrawer.toggle();
		// While open, the drawer is always visible; once closed, its visibility follows the hide
		// setting.
		if (recordingDrawer.isOpened()) {
			recordingDrawer.setVisibility(View.VISIBLE);
		} else {
			recordingDrawer.setVisibility(SettingsActivity.AppSettings.instance.hideRecordingPane ?
							View.INVISIBLE : View.VISIBLE);
		}
	}
	
	/**
	 * Notes are ordered by their time field, which seekTo's binary search uses; both comparisons
	 * return the time difference cast to int.
	 */
	class RecordedNote implements Comparable<Object>, Comparator {
		/**
		 * The chord name "-" marks a single fretted note; the defaults also apply to attributes
		 * missing from a loaded file.
		 */
		public String chord = "-";
		public String sig = "000000";
		/**
		 * Milliseconds since the recording started, while timeSinceLastNote holds the gap in
		 * milliseconds since the previous note.
		 */
		public long time;
		public long timeSinceLastNote;
		public int fret;
		public int string;
		/**
		 * The volume is passed to the player unchanged for both single notes and strums.
		 */
		public float volume = 1.0f;
		
		@Override
		public int compare(Object object0, Object object1) {
			return compareByTime((RecordedNote) object0, (RecordedNote) object1);
		}
		public int compareByTime(RecordedNote note0, RecordedNote note1) {
			return (int) (note0.time - note1.time);
		}
		
		@Override
		public int compareTo(Object object) {
			return compareTimeTo((RecordedNote) object);
		}
		public int compareTimeTo(RecordedNote note) {
			return (int) (time - note.time);
		}
	}
}
