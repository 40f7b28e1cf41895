/*
 * Draws a six-string chord box on a rounded grey background, in one of two modes chosen by
 * chordMode. In chord mode it marks each string's fret from the chord string: an X for muted
 * strings, nothing for open ones, and a dot otherwise. In single-note mode it draws one dot at
 * highlightedFret on the highlighted string. Both draw paths create the paints lazily through
 * initPaints and rebuild the fret geometry through computeLayout on every draw. Setters store
 * state and request a redraw. A click or touch plays the current chord through ChordPlayer when
 * playOnTouch is set.
 */
package com.brirobex.SoloTrial;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ChordImage extends ImageView {

	private Paint bgPaint, highlightPaint, textPaint;
	private float[] stringX, fretY, labelY;
	private ChordPlayer player;
	/**
	 * Read string by string through ChordPlayer.parseFret, and reversed character by character
	 * before drawing in left-handed mode.
	 */
	private String chord = "x02210";
	private boolean showDeleted = false, leftHanded = false, playOnTouch = true;
	/**
	 * highlightedString is 1-based, and any value below 1 means no highlight; highlightedFret is a
	 * 1-based index into the drawn fret rows and is used only by the single-note view.
	 */
	private int highlightedString = -1, highlightedFret = -1, maxFrets = 4;
	private boolean needsLayout = true, chordMode = true;

	public ChordImage(Context context) {
		super(context);
	}

	public ChordImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChordImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Clears the string highlight but leaves highlightedFret as it was; postInvalidate lets this
	 * be called off the UI thread.
	 */
	public void setChord(String newChord, boolean isDeleted, boolean isLeftHanded) {
		chord = newChord;
		showDeleted = isDeleted;
		leftHanded = isLeftHanded;
		highlightedString = -1;
		needsLayout = true;
		postInvalidate();
	}
	
	public void setHighlightedString(int stringNumber) {
		highlightedString = stringNumber;
		postInvalidate();
	}
	
	public void setHighlight(int stringNumber, int fretNumber) {
		highlightedString = stringNumber; highlightedFret = fretNumber;
		postInvalidate();
	}
	
	public void setMaxFrets(int fretNumber) {
		needsLayout = true;
		maxFrets = fretNumber;
		postInvalidate();
	}
	
	/**
	 * Requests no redraw, so the new mode shows on the next draw.
	 */
	public void setChordMode(boolean enable) {
		chordMode = enable;
	}
	
	public boolean getChordMode() { return chordMode; }
	
	public void invalidateLayout() { needsLayout = true; }
	
	public void setPlayOnTouch(boolean enable) { playOnTouch = enable; }
	
	/**
	 * Runs once, from the first draw, because getWidth is only meaningful after layout; stringX is
	 * not recomputed if the view later changes size.
	 */
	private void initPaints() {
		bgPaint = new Paint();
		highlightPaint = new Paint(); highlightPaint.setColor(Color.RED); highlightPaint.setStrokeWidth(1.5f);
		textPaint = new Paint();
		textPaint.setColor(Color.argb(100, 250, 250, 250));
		textPaint.setTextAlign(Align.CENTER);
		// set initial string X positions
		stringX = new float[6];
		// getWidth() is an int, so the spacing is truncated before it becomes a float: with width
		// 142, spacing is 20 and the strings sit at 21, 41, 61, 81, 101, 121.
		float stringSpacing = (getWidth()-(11*2))/6;
		float pos = 11+(stringSpacing/2);
		for(int i = 0; i < 6; i++) {
			stringX[i] = pos;
			pos += stringSpacing;
		}
		
		player = ChordPlayer.instance;
		
		this.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				if(playOnTouch) player.playChordAsync(chord, false);
			}
		});
		
		this.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every touch; the chord plays only on the initial press.
				if(playOnTouch && (event.getAction() == MotionEvent.ACTION_DOWN))
					player.playChordAsync(chord, false);
				return true;
			}
		});
	}
	
	/**
	 * Fret count is at least 4; chord mode widens it to the highest parsed fret, so labelY[fret-1]
	 * in drawChordDiagram stays in range.
	 */
	private void computeLayout() {
		String tmpChord = chord;
		int numFrets = 4;
		if(chordMode) {
			for(int i = 0; i < 6; i++)
				numFrets = Math.max(numFrets, ChordPlayer.parseFret(tmpChord, i));
		} else {
			numFrets = Math.max(4, maxFrets);
		}
		float[] newFretY = new float[numFrets];
		float labelPad = 15; // padding at the top and bottom of the diagram
		// layout frets
		float height = (getHeight()-(labelPad*2))*2;
		float lastY = height;
		// Each fret divides the remaining length by 2^(1/n), so after n frets lastY is half of
		// height. With getHeight 230 and n 4, height is 400, fret 1 lands at about 400-336.4+9.5 =
		// 73.1 and the last at 209.5.
		float divideVal = (float) Math.pow(2.0, 1/(float)numFrets);
		for(int i = 0; i < numFrets; i++) {
			
			lastY = lastY / divideVal;
			
			float fretHeight = labelPad-(5.5f);
			newFretY[i] = height-lastY+fretHeight;
		}
		fretY = newFretY;
		// compute label positions
		float[] newLabelY = new float[numFrets];
		// Each label sits midway between the previous fret and its own, starting from the top
		// padding line at 15.
		float lastPos = labelPad;
		for(int i = 0; i < newLabelY.length; i++) {
			newLabelY[i] = (lastPos+(fretY[i]-lastPos)/2);
			lastPos = fretY[i];
		}
		labelY = newLabelY;
		// Needs at least two frets, which the minimum of 4 guarantees; text is 60% of the last
		// fret gap.
		textPaint.setTextSize((fretY[fretY.length-1]-fretY[fretY.length-2])*0.6f);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if(chordMode) drawChordDiagram(canvas);
		else drawSingleNote(canvas);
	}
	
	protected void drawChordDiagram(Canvas canvas) {
		if(bgPaint == null) {
			initPaints();
		}
		computeLayout();
		
		Paint paint = bgPaint;
		float width = getWidth();
		float height = getHeight();
		
		paint.setARGB(170, 220, 220, 220);
		canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), 8, 8, paint);
		
		if(showDeleted) {
			// This alpha lasts only for the bitmap; the later setColor(Color.BLACK) makes the
			// paint opaque again.
			paint.setAlpha(80);
			Bitmap deletedBmp = BitmapFactory.decodeResource(getResources(), R.drawable.deleted);
			canvas.drawBitmap(deletedBmp, (int)width/2-deletedBmp.getWidth()/2, (int)height/2-deletedBmp.getHeight()/2, paint);
		}
		
		float labelX = getWidth()/2;
		float textY = 0;
		// Half the font spacing shifts each number down so it sits roughly centred on its label
		// midpoint.
		int count = 0; (textY) += (textPaint.getFontSpacing()/2);
		
		// draw frets
		for(float y:labelY) {
			canvas.drawText(String.valueOf(++count), labelX, y+(textY), textPaint);
		}
		
		float[] stringX = this.stringX;
		float vertXPad = 15;
		int pad = 6;
		paint.setColor(Color.BLACK); paint.setStrokeWidth(4);
		canvas.drawLine((stringX[0]-pad), vertXPad, (stringX[5]+pad), vertXPad, paint);
		paint.setStrokeWidth(3);
		for(float y:fretY) {
			canvas.drawLine((stringX[0]-pad), y, (stringX[5]+pad), y, paint);
		}	
		
		// draw strings
		paint.setColor(Color.BLACK);
		boolean left = leftHanded;
		// Right-handed drawing reads the array backwards, making strings 0 to 2 two pixels wide
		// and 3 to 5 one pixel; left-handed reverses that.
		int[] thick = new int[] {1,1,1,2,2,2};
		for(int i = 0; i < 6; i++) {
			if(left)
				paint.setStrokeWidth(thick[i]);
			else
				paint.setStrokeWidth(thick[6-1-i]);
			canvas.drawLine(stringX[i], vertXPad, stringX[i], (height-vertXPad), paint);
		}
		
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(1);
		
		// draw labels
		float[] labelPos = labelY;
		String c = chord;
		if(leftHanded) c = new StringBuffer(chord).reverse().toString();
		
		float circleSize = DeviceUtils.dpToPx(4);
		int fret;
		for(int i = 0; i < 6; i++) {
			fret = ChordPlayer.parseFret(c, i);
			// -1 draws a red X at the nut line, 0 draws nothing, and any other fret gets a dot at
			// that fret's label midpoint.
			switch(fret) {
			case -1:
				canvas.drawLine(stringX[i]-5.5f, 15-5.5f, stringX[i]+5.5f, 15+5.5f, highlightPaint);
				canvas.drawLine(stringX[i]+5.5f, 15-5.5f, stringX[i]-5.5f, 15+5.5f, highlightPaint);
				break;
			case 0: break;
			default:
				canvas.drawCircle(stringX[i], labelPos[fret-1], circleSize, paint);
				break;
			}
		}
		
		needsLayout = false;
		
		// show highlighted string
		count = highlightedString-1;
		if(count >= 0) {
			Paint p = highlightPaint;
			if(leftHanded)
				p.setStrokeWidth(thick[count]);
			else
				p.setStrokeWidth(thick[6-1-count]);
			canvas.drawLine(stringX[count], vertXPad, stringX[count], (getHeight()-vertXPad), p);
		}
	}
	
	/**
	 * Repeats the chord view's background, grid and strings, then shows only the highlighted
	 * position.
	 */
	protected void drawSingleNote(Canvas canvas) {
		if(bgPaint == null) {
			initPaints();
		}
		computeLayout();
		
		Paint paint = bgPaint;
		float height = getHeight();
		
		paint.setARGB(170, 220, 220, 220);
		canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), 8, 8, paint);
		
		float labelX = getWidth()/2;
		float textY = 0;
		int count = 0; (textY) += (textPaint.getFontSpacing()/2);
		
		// draw frets
		for(float y:labelY) {
			canvas.drawText(String.valueOf(++count), labelX, y+(textY), textPaint);
		}
		
		float[] stringX = this.stringX;
		float vertXPad = 15;
		int pad = 6;
		paint.setColor(Color.BLACK); paint.setStrokeWidth(4);
		canvas.drawLine((stringX[0]-pad), vertXPad, (stringX[5]+pad), vertXPad, paint);
		paint.setStrokeWidth(3);
		for(float y:fretY) {
			canvas.drawLine((stringX[0]-pad), y, (stringX[5]+pad), y, paint);
		}	
		
		// draw strings
		paint.setColor(Color.BLACK);
		boolean left = leftHanded;
		int[] thick = new int[] {1,1,1,2,2,2};
		for(int i = 0; i < 6; i++) {
			if(left)
				paint.setStrokeWidth(thick[i]);
			else
				paint.setStrokeWidth(thick[6-1-i]);
			canvas.drawLine(stringX[i], vertXPad, stringX[i], (height-vertXPad), paint);
		}
		
		needsLayout = false;
		paint = bgPaint;
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(1);
		
		// draw highlighted fret location
		count = highlightedString-1;
		// highlightedFret must not exceed the row count, which here is max(4, maxFrets).
		if(highlightedFret > 0 && count >= 0) {
			float radius = DeviceUtils.dpToPx(3);
			canvas.drawCircle(stringX[count], labelY[highlightedFret-1], radius, paint);
		}
		if(count >= 0) {
			Paint p = highlightPaint;
			if(leftHanded)
				p.setStrokeWidth(thick[count]);
			else
				p.setStrokeWidth(thick[6-1-count]);
			canvas.drawLine(stringX[count], vertXPad, stringX[count], (getHeight()-vertXPad), p);
		}
	}
}
