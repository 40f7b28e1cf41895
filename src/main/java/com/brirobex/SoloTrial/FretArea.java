/*
 * Renders an interactive fretboard on a SurfaceView and turns touches into notes. A DrawLoop
 * thread, started and stopped by the surface callbacks, calls onDraw after every wakeUp and
 * otherwise every 500 ms. The first draw loads bitmaps, installs the touch listener and sets the
 * fret range, so touches are ignored until then. Touch handlers map each pointer to a string
 * column and fret row, record it in pointers, and either play at once or, in hold mode, store held
 * frets per string in stringFrets so that touching the open zone below the frets plays the highest
 * held fret. The static board is cached in frameBitmap while dirty is false, and picks are drawn
 * over it on every frame.
 */
package com.brirobex.SoloTrial;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.os.Vibrator;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.brirobex.SoloTrial.SettingsActivity.AppSettings;

import java.util.ArrayList;
import java.util.TreeSet;

@TargetApi(8)
public class FretArea extends SurfaceView implements View.OnTouchListener {

	private static final String[] STRING_NAMES = { "String6",
		"String5",
		"String4",
		"String3",
		"String2",
		"String1" };
	/**
	 * cell -1 marks a slot with no active finger; string is a column index from the left, and row
	 * equals the fret count for the open zone.
	 */
	class TouchPointer {
		public int cell = -1, string = 0, row = 0;
		public int fret = 0;
	}
	private float[] fretY;
	private float[] labelY;
	/**
	 * Slots are indexed by pointer id, so ids of 12 or more are ignored by both touch paths.
	 */
	TouchPointer[] pointers = new TouchPointer[] { new TouchPointer(), new TouchPointer(), new TouchPointer(), new TouchPointer(),
			new TouchPointer(), new TouchPointer(), new TouchPointer(), new TouchPointer(), new TouchPointer(),
			new TouchPointer(), new TouchPointer(), new TouchPointer() };
			float[] columnX;
			/**
			 * One sorted set of held frets per column, used only when pluckImmediate is off.
			 */
			ArrayList<TreeSet<Integer>> stringFrets;
			private Bitmap fretBitmap, pickBitmap, fretboardBitmap, stringsBitmap, frameBitmap;
			private Paint paint;
			private final float sideMargin = 10f;
			private Paint labelPaint;
			private int firstFret;
			private Matrix matrix;
			private VibrationManager vibrationManager;
			private Vibrator vibrator;
			
			public DrawLoop drawLoop;
			/**
			 * Set when the fret range changes; onDraw then rebuilds frameBitmap and clears it.
			 */
			boolean dirty;
			public FretArea(Context context) {
				super(context);
				setupRenderer();
			}

			public FretArea(Context context, AttributeSet attrs) {
				super(context, attrs);
				setupRenderer();
			}

			public FretArea(Context context, AttributeSet attrs, int defStyle) {
				super(context, attrs, defStyle);
				setupRenderer();
			}
			
			public void setupRenderer() {
				getHolder().addCallback(new SurfaceCallback());
				drawLoop = new DrawLoop(getHolder(), this);
			}
			
			/**
			 * Sets the vibration manager used for haptic effects and obtains the vibrator.
			 * @param vibrationManager
			 */
			public void setVibrationManager(VibrationManager vibrationManager, Context context) {
				this.vibrationManager = vibrationManager;
				vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			}

			public class SurfaceCallback implements SurfaceHolder.Callback {
				Thread renderThread;
				public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

				}

				public void surfaceCreated(SurfaceHolder holder) {
					renderThread = new Thread(FretArea.this.drawLoop);
					FretArea.this.drawLoop.setRunning(true);
					renderThread.start();
				}

				/**
				 * Stops the loop, then waits for the render thread, retrying the join if
				 * interrupted; recycleBitmaps nulls paint, so a later surface reloads everything
				 * on its first draw.
				 */
				public void surfaceDestroyed(SurfaceHolder holder) {
					boolean retry = true;
					FretArea.this.drawLoop.setRunning(false);
					while(retry) {
						try {
							recycleBitmaps();
							renderThread.join();
							retry = false;
						} catch (InterruptedException e) {

						}
					}
				}

			}

			class DrawLoop implements Runnable {
				private SurfaceHolder holder;
				private FretArea owner;
				private boolean running = false;

				public DrawLoop(SurfaceHolder holder, FretArea owner)
				{
					this.holder = holder;
					this.owner = owner;
				}
				
				public synchronized void setRunning(boolean running) {
					this.running = running;
					notify(); // wake up the thread to die
				}
				
				public synchronized void wakeUp() {
					notify();
				}

				@SuppressLint("WrongCall")
				public synchronized void run() {
					while(running) {
						Canvas canvas = null;
						try {
							canvas = holder.lockCanvas(null);
							if(canvas != null) {
								synchronized(holder) {
									owner.onDraw(canvas);
								}
							}
						} finally {
							if(canvas != null) {
								holder.unlockCanvasAndPost(canvas);
							}
						}
						
						try {
							this.wait(500);
						} catch(InterruptedException e) {}
					}
				}
			}

			/**
			 * Same geometric spacing as a real neck: each fret divides the remaining length by
			 * 2^(1/n), so the last fret ends at height/2, which is 82.9% of the view. With
			 * getHeight 1000 and 5 frets, fret 1 is at about 214.7 and fret 5 at 829.2; label 1 is
			 * at 107.4.
			 */
			private void computeFretPositions(int numFrets) {
				float[] newFretY = new float[numFrets];
				// calculate non-equal Y positions for frets
				float height = getHeight()*2*0.82917f;
				float lastY = height;
				float divideVal = (float) Math.pow(2.0, 1/(float)numFrets);
				for(int i = 0; i < numFrets; i++) {
					lastY = lastY / divideVal;
					newFretY[i] = height-lastY;
				}
				fretY = newFretY;
				// compute label positions
				float labelPad = 0;
				float[] newLabelY = new float[numFrets];
				float lastPos = labelPad;
				for(int i = 0; i < newLabelY.length; i++) {
					newLabelY[i] = (lastPos+(fretY[i]-lastPos)/2);
					lastPos = fretY[i];
				}
				labelY = newLabelY;
			}

			/**
			 * Load and flip bitmaps
			 */
			private void loadBitmaps() {
				paint = new Paint();
				paint.setColor(0xff000000);
				labelPaint = new Paint();
				labelPaint.setColor(Color.argb(100, 250, 250, 250));
				labelPaint.setTextAlign(Align.CENTER);
				fretBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fret);
				pickBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pick_sprite);
				fretboardBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fretboard);
				stringsBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.strings);
				
				// Mirrors the strings artwork horizontally for left-handed play and frees the
				// unflipped copy.
				if(SettingsActivity.AppSettings.instance.leftyMode) {
					Bitmap source = stringsBitmap;
					Matrix matrix = new Matrix();
					matrix.preScale(-1, 1);
					stringsBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, false);
					source.recycle();
				}
				matrix = new Matrix();
				stringFrets = new ArrayList<TreeSet<Integer>>();
				for(int i = 0; i < 6; i++)
					stringFrets.add(new TreeSet<Integer>());
				// Touches are only handled from here on, since this runs from the first onDraw.
				setOnTouchListener(this);
				setFretRange(ChordPlayer.firstFret, ChordPlayer.lastFret);
			}
			
			private void recycleBitmaps() {
				if(fretBitmap != null) fretBitmap.recycle();
				if(pickBitmap != null) pickBitmap.recycle();
				if(fretboardBitmap != null) fretboardBitmap.recycle();
				if(stringsBitmap != null) stringsBitmap.recycle();
				if(frameBitmap != null) frameBitmap.recycle();
				paint = null;
			}

			/**
			 * Sets the first and last fret shown, both inclusive.
			 */
			public void setFretRange(int first, int last) {
				computeFretPositions(last-first+1);
				// set initial string locations
				firstFret = first;
				columnX = new float[6];
				float pos = sideMargin;
				// columnX holds each column's right edge: with width 620 and spacing 100, it is
				// 110, 210, …, 610, and handlePointer takes the first edge at or beyond the touch
				// x.
				float stringSpacing = (getWidth()-(sideMargin*2))/6;
				pos += stringSpacing;
				for(int i = 0; i < 6; i++) {
					columnX[i] = pos;
					pos += stringSpacing;
				}
				dirty = true;
				Fretboard.INSTANCE.setFretRange(last);
				// redraw
				drawLoop.wakeUp();
			}
			
			@Override
			protected void onDraw(Canvas canvas) {
				if(paint == null) loadBitmaps();
				Paint paint = this.paint;
				float canvasWidth = canvas.getWidth();
				float canvasHeight = canvas.getHeight();
				if(dirty) {
					if(frameBitmap != null) frameBitmap.recycle();
					frameBitmap = Bitmap.createBitmap((int)canvasWidth, (int)canvasHeight, Bitmap.Config.ARGB_8888);
					Canvas frameCanvas = new Canvas(frameBitmap);
					Matrix transform = this.matrix;

					{ // draw fretboard
						Bitmap b = fretboardBitmap;
						transform.reset();
						transform.preScale(canvasWidth/b.getWidth(), canvasHeight/b.getHeight());
						frameCanvas.drawBitmap(b, transform, paint);
					}
					{ // draw frets
						float[] fretY = this.fretY;
						Bitmap b = fretBitmap;
						float scaledFretWidth = canvasWidth/b.getWidth();
						float halfFretImageHeight = b.getHeight()/2f*scaledFretWidth;
						transform.setScale(scaledFretWidth, scaledFretWidth);
						// The last fret line is skipped, so its position marks only the top of the
						// open zone.
						for(int i = 0; i < fretY.length-1; i++) {
							transform.reset();
							transform.postScale(scaledFretWidth, scaledFretWidth);
							transform.postTranslate(0, fretY[i]-halfFretImageHeight);
							frameCanvas.drawBitmap(b, transform, paint);
						}
					}
					{ // draw labels
						float[] labelY = this.labelY;
						float labelX = getWidth()/2f;
						int firstFret = this.firstFret;
						// Marker size is 60% of the last fret gap, capped at 10.5, then passed
						// through dpToPx; it also sets the number's text size.
						float circleRadius = DeviceUtils.dpToPx(Math.min((fretY[fretY.length-1]-fretY[fretY.length-2]) * 0.6f, 10.5f));
						paint.setTextSize(circleRadius);
						paint.setFakeBoldText(true);
						float xOffset = circleRadius / 4;
						float yOffset = xOffset * 1.5f;
						int fret = 0;
						for(float y:labelY) {
							// Markers depend on the absolute fret number, so only 3, 5, 7, 9 and
							// 12 get a circle; 12 is shifted further left to centre two digits.
							switch(firstFret+fret) {
								case 12: frameCanvas.drawCircle(labelX, y, circleRadius, labelPaint); frameCanvas.drawText(String.valueOf(firstFret+fret), labelX-(2.25f*xOffset), y+yOffset, paint); break;
								case 3: case 5: case 7: case 9: frameCanvas.drawCircle(labelX, y, circleRadius, labelPaint); frameCanvas.drawText(String.valueOf(firstFret+fret), labelX-xOffset, y+yOffset, paint); break;
								default: break;
							}
							fret++;
						}
					}
					{ // draw strings
						Bitmap b = stringsBitmap;
						transform.reset();
						transform.postScale(canvasWidth/b.getWidth(), canvasHeight/b.getHeight());
						frameCanvas.drawBitmap(b, transform, paint);
					}
					dirty = false;
				}
				canvas.drawBitmap(frameBitmap, 0, 0, paint);
				{ // draw picks
					float[] labelY = this.labelY;
					TouchPointer[] pointers = this.pointers;
					Bitmap b = pickBitmap;
					Matrix transform = this.matrix;
					float halfWidth = b.getWidth()/2f;
					// Fixed fractions of the width for each column's pick, matching the strings
					// artwork rather than columnX.
					final float[] locations = new float[] { .096875f, .25625f, .41875f, .575f, .73125f, .890625f };
					
					for(int i = 0; i < pointers.length; i++) {
						if(pointers[i].cell != -1) {
							// Picks stretch more toward the top: with 5 frets, row 0 scales by 6,
							// row 4 by 2, and the open zone by 1 at 87.5% of the height.
							float scaleY = labelY.length - (pointers[i].row)+1;
							float yPos;
							float xPos = canvasWidth * locations[pointers[i].string] - halfWidth;
							if(pointers[i].row >= labelY.length) {
								yPos = canvasHeight*.875f;
							} else {
								yPos = labelY[pointers[i].row]-halfWidth * scaleY;
							}
							transform.reset();
							transform.postScale(1, scaleY);
							transform.postTranslate(xPos, yPos);
							canvas.drawBitmap(b, transform, paint);
						}
					}
				}

				super.onDraw(canvas);
			}

			public boolean onTouch(View view, MotionEvent event) {
				try {
					// Touches are handled only while ChordPlayer.instance.ready is true. Every
					// event is consumed, and exceptions are swallowed.
					if(!ChordPlayer.instance.ready)
						return true;
					int action = MotionEventCompat.getActionMasked(event);
					switch(action) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_MOVE:
					case MotionEvent.ACTION_POINTER_DOWN: {
						int histLength = event.getHistorySize();
						int pCount = event.getPointerCount();
						for(int h = 0; h < histLength; h++) {
							for(int i = 0; i < pCount; i++) {
								int pointerId = event.getPointerId(i);
								handlePointer(event.getHistoricalX(i, h), event.getHistoricalY(i, h), pointerId, action);
							}
						}
						// After the history, a down handles the pointer that went down; a move,
						// whose action index is 0, handles every pointer's current position.
						int index = MotionEventCompat.getActionIndex(event);
						// For ACTION_DOWN the action index is 0, so exactly one pointer is handled
						// there too.
						int last = action == MotionEvent.ACTION_MOVE ? pCount - 1 : index;
						for(; index <= last; index++) {
							int id = MotionEventCompat.getPointerId(event, index);
							handlePointer(event.getX(index), event.getY(index), id, action);
						}
						break;
					}
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_POINTER_UP:
						int pointerId = MotionEventCompat.getPointerId(event, MotionEventCompat.getActionIndex(event));
						if(pointerId < pointers.length) {
							TouchPointer p = pointers[pointerId];
							p.cell = -1;
							// In hold mode a released fretted finger stops counting as held;
							// open-zone touches are not removed, but a 0 in the set never outranks
							// a real fret in last().
							if(!AppSettings.instance.pluckImmediate && p.row != fretY.length) {
								try {
									stringFrets.get(p.string).remove(p.fret);
								} catch(Exception e) {
									e.printStackTrace();
								}
							}
							drawLoop.wakeUp();
						}
						break;
					}
				} catch(Exception e) {}
				return true;
			}

			/**
			 * Acts only when a finger enters a new cell; x past the last column gives col -1 and
			 * is ignored.
			 */
			void handlePointer(float x, float y, int id, int action) {
				if(id < pointers.length) {
					float[] colX = columnX;
					float[] rowY = fretY;
					int col = -1;
					for(int i = 0; i < colX.length; i++) {
						if(x <= colX[i]) { col = i; break; }
					}
					int row = rowY.length;
					for(int i = 0; i < rowY.length; i++) {
						if(y <= rowY[i]) { row = i; break; }
					}
					// Unique id per (column, row), counting the open row: with 5 frets, column 2
					// row 3 is 2*6+3 = 15.
					int cell = col*(rowY.length+1) + row;
					TouchPointer p = pointers[id];
					if(col != -1 && cell != p.cell) {
						if(action == MotionEvent.ACTION_MOVE)
							stringFrets.get(p.string).remove(p.fret);
						p.cell = cell;
						p.string = col;
						p.row = row;
						// Column 0 is string 6; fret is row plus firstFret, so with firstFret 1,
						// row 0 is fret 1, and the open zone is fret 0.
						int stringNum = 6 - p.string;
						p.fret = (row == rowY.length ? 0 : row + firstFret);
						if(AppSettings.instance.pluckImmediate) {
							playString(p.fret, stringNum);
						} else {
							stringFrets.get(p.string).add(p.fret);
							if(p.fret == 0) // open note
								playString(stringFrets.get(p.string).last(), stringNum);
						}
						drawLoop.wakeUp();
					}
				}
			}

			public void playString(int fret, int stringNum) {
				// Lefty mode mirrors the string number, so 6 becomes 1 and 1 becomes 6, before
				// playing and choosing the effect.
				int string = (AppSettings.instance.leftyMode ? 6-stringNum+1 : stringNum);
				ChordPlayer.instance.playNote(fret, string, AppSettings.instance.guitarVolume);
				// Accessibility features
				if(AppSettings.instance.enableVibration) {
					try {
						// STRING_NAMES[6-string] maps string 6 to index 0; without haptics, a
						// plain 25 ms vibration is used.
						if(AppSettings.instance.hapticsEnabled && vibrationManager != null && VibrationManager.hapticsEnabled)
							vibrationManager.playEffect(STRING_NAMES[6-string]);
						else
							vibrator.vibrate(25);
					} catch(Exception e) {
						e.printStackTrace();
						// Any failure, such as no vibrator set through setVibrationManager, turns vibration
						// off in the settings.
						AppSettings.instance.enableVibration = false;
					}
				}
			}

		}
