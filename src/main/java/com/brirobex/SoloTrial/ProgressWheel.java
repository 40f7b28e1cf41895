package com.brirobex.SoloTrial;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

/**
 * ProgressWheel is an independent UI class that represents a barebones
 * UI indicator for a long-running application event.
 */
public class ProgressWheel extends View {
	//Sizes (with defaults)
	private int circleRadius = 80;
	private int barLength = 60;
	private int barWidth = 20;
	private int rimWidth = 20;
	private int textSize = 20;

	//Padding (with defaults)
	private int paddingTop = 5;
	private int paddingBottom = 5;
	private int paddingLeft = 5;
	private int paddingRight = 5;

	//Colors (with defaults)
	private int barColor = 0xAA000000;
	private int circleColor = 0x00000000;
	private int rimColor = 0xAADDDDDD;
	private int textColor = 0xff000000;

	//Paints
	private Paint barPaint = new Paint();
	private Paint circlePaint = new Paint();
	private Paint rimPaint = new Paint();
	private Paint textPaint = new Paint();

	//Rectangles
	private RectF circleOuterContour = new RectF();
	private RectF circleInnerContour = new RectF();

	//Animation
	//The number of degrees the bar advances on each draw while spinning
	private int spinSpeed = 2;

	//The number of milliseconds to wait inbetween each draw
	private int delayMillis = 0;
	/**
	 * Each message redraws the wheel. While spinning it advances the angle and posts itself again,
	 * and once spinning is false the chain ends after one last redraw.
	 */
	private Handler spinHandler = new Handler(){
		@Override
		public void handleMessage (Message msg){
			//Draw the new location
			ProgressWheel.this.invalidate();

			if (ProgressWheel.this.spinning) {
				ProgressWheel.this.progressAngle += spinSpeed;

				// The angle is kept at 360 and resets on the step beyond it. For example, with a
				// speed of 2 the sequence runs 358, 360, 0.
				if (ProgressWheel.this.progressAngle > 360) {
					ProgressWheel.this.progressAngle = 0;
				}
				ProgressWheel.this.spinHandler.sendEmptyMessageDelayed(0, delayMillis);
			}
		}
	};
	int progressAngle = 0;
	boolean spinning = false;
	
	/**
	 * The constructor for the ProgressWheel
	 */
	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Load the styled attributes and set their properties
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ProgressWheel);

		// The numeric indices are positions in R.styleable.ProgressWheel and must follow its
		// order.
		this.barWidth = (int)attributes.getDimension(10, barWidth);

		this.rimWidth = (int)attributes.getDimension(5, rimWidth);

		// spinSpeed is read as a dimension, so a dp value is density-scaled into degrees per step.
		this.spinSpeed = (int)attributes.getDimension(6, spinSpeed);

		this.delayMillis = attributes.getInteger(7, delayMillis);
		// A negative delay is clamped to 0, which re-posts for the next loop pass.
		if (delayMillis < 0) delayMillis = 0;

		this.barColor = attributes.getColor(3, barColor);

		this.barLength = (int)attributes.getDimension(11, barLength);

		this.textSize = (int)attributes.getDimension(2, textSize);

		this.textColor = attributes.getColor(1, textColor);

		if (attributes.hasValue(0)) {
			this.setText(attributes.getString(0));
		}

		this.rimColor = attributes.getColor(4, rimColor);

		this.circleColor = attributes.getColor(8, circleColor);

		attributes.recycle();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Bounds come from the layout params, so width and height need fixed sizes. The
		// MATCH_PARENT and WRAP_CONTENT constants are negative.
		calculateBounds();
		initPaints();
		invalidate();
	}

	/**
	 * Set the properties of the paints we're using to
	 * draw the progress wheel
	 */
	private void initPaints() {
		barPaint.setColor(barColor);
		barPaint.setAntiAlias(true);
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setStrokeWidth(barWidth);

		rimPaint.setColor(rimColor);
		rimPaint.setAntiAlias(true);
		rimPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setStrokeWidth(rimWidth);

		circlePaint.setColor(circleColor);
		circlePaint.setAntiAlias(true);
		circlePaint.setStyle(Paint.Style.FILL);

		textPaint.setColor(textColor);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(textSize);
	}

	@SuppressLint("FieldGetter")
	private void calculateBounds() {
		int height = getLayoutParams().height;
		int width = getLayoutParams().width;

		// These calls resolve to the overrides below, which return the fields themselves, so the
		// padding is the default 5 or the setPadding* value rather than the View's XML padding.
		paddingTop = this.getPaddingTop();
		paddingBottom = this.getPaddingBottom();
		paddingLeft = this.getPaddingLeft();
		paddingRight = this.getPaddingRight();

		circleOuterContour = new RectF(paddingLeft, paddingTop, width
				- paddingRight, height - paddingBottom);

		// For example, a width of 200, padding of 5 and a bar of 20 give an inner contour from 25
		// to 175.
		circleInnerContour = new RectF(paddingLeft + barWidth, paddingTop
				+ barWidth, width - paddingRight - barWidth, height
				- paddingBottom - barWidth);

		// With those numbers, centerX = (200 - 5 - 20) / 2 = 87 by integer division, and the
		// radius is 87 - 20 + 1 = 68.
		centerX = ((width - paddingRight - barWidth) / 2);

		circleRadius = ((centerX - barWidth) + 1);
	}

	private int centerX = 100;
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		//Draw the outer rim
		canvas.drawArc(
				circleInnerContour,
				360,
				360,
				false,
				rimPaint);

		//Draw the progress as an arc starting at the top of the circle.
		//When spinning, draw a bar of fixed length at the current angle.
		if(spinning){
			// Subtracting 90 puts angle 0 at the top. Android sweeps clockwise, so
			// setProgress(180) fills the right half.
			canvas.drawArc(circleInnerContour, progressAngle - 90, barLength, false, barPaint);			
		}else{
			canvas.drawArc(circleInnerContour, -90, progressAngle, false, barPaint);
		}

		//Draw the inner circle.
		canvas.drawCircle((circleInnerContour.width() / 2) + rimWidth + paddingLeft,
				(circleInnerContour.height() / 2) + rimWidth + paddingTop,
				circleRadius,
				circlePaint);

		//Draw the text (if any) inside the circle.
		int linenumber = 0;

		// Line k is drawn at height/2 + textSize*k - (n-1)*textSize/2. For example, two lines of
		// size 20 sit at -10 and +10 from the centre.
		for (String lineOfText: textLines) {
			float linesize = textPaint.measureText(lineOfText)/2 ;
			canvas.drawText(lineOfText, 
					(getWidth()/2) - linesize, // Take the "center of mass" of the text block and adjust to center on the screen.
					(getHeight()/2)+(textSize*linenumber) - ((textLines.length-1)*(textSize/2)), //Add index into the # of newLines
					textPaint); //and draw the text
			linenumber++;
		}
	}

	public void setProgress(int i) {
		spinning = false;
		progressAngle = i;
		// With spinning now false, this single message redraws once and posts nothing further.
		spinHandler.sendEmptyMessage(0);
	}

	//----------------------------------
	//Text
	//----------------------------------
	private String text = "";
	private String[] textLines = new String[0];

	public void setText(String text) {
		this.text = text;
		// An empty text still yields one empty line to draw.
		this.textLines = this.text.split("\n");
	}



	//----------------------------------
	//Getters + setters
	//----------------------------------


	/**
	 * Set the radius of the inner circle inside the wheel
	 */
	public void setCircleRadius(int circleRadius) {
		// calculateBounds overwrites this value on attach.
		this.circleRadius = circleRadius;
	}

	/**
	 * Set the length of the progress bar
	 */
	public void setBarLength(int barLength) {
		this.barLength = barLength;
	}

	/**
	 * Set the width of the progress bar
	 */
	public void setBarWidth(int barWidth) {
		// Paint-related values set here take effect only after initPaints runs again, which
		// happens in onAttachedToWindow.
		this.barWidth = barWidth;
	}

	/**
	 * Sets the font size of the label in the wheel
	 */
	public void setTextSize(int textSize){
		this.textSize = textSize;
	}

	public int getCircleRadius() {
		return circleRadius;
	}

	public int getBarLength() {
		return barLength;
	}

	public int getBarWidth() {
		return barWidth;
	}

	public int getTextSize() {
		return textSize;
	}

	@Override
	public int getPaddingTop() {
		return paddingTop;
	}

	public void setPaddingTop(int paddingTop) {
		this.paddingTop = paddingTop;
	}

	@Override
	public int getPaddingBottom() {
		return paddingBottom;
	}

	public void setPaddingBottom(int paddingBottom) {
		this.paddingBottom = paddingBottom;
	}

	@Override
	public int getPaddingLeft() {
		return paddingLeft;
	}

	public void setPaddingLeft(int paddingLeft) {
		this.paddingLeft = paddingLeft;
	}

	@Override
	public int getPaddingRight() {
		return paddingRight;
	}

	public void setPaddingRight(int paddingRight) {
		this.paddingRight = paddingRight;
	}

	public int getBarColor() {
		return barColor;
	}

	public void setBarColor(int barColor) {
		this.barColor = barColor;
	}

	public int getCircleColor() {
		return circleColor;
	}

	public void setCircleColor(int circleColor) {
		this.circleColor = circleColor;
	}

	public int getRimColor() {
		return rimColor;
	}

	public void setRimColor(int rimColor) {
		this.rimColor = rimColor;
	}

	public Shader getRimShader() {
		return rimPaint.getShader();
	}

	public void setRimShader(Shader shader) {
		this.rimPaint.setShader(shader);
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public int getSpinSpeed() {
		return spinSpeed;
	}

	public void setSpinSpeed(int spinSpeed) {
		this.spinSpeed = spinSpeed;
	}

	public int getRimWidth() {
		return rimWidth;
	}

	public void setRimWidth(int rimWidth) {
		this.rimWidth = rimWidth;
	}

	public int getDelayMillis() {
		return delayMillis;
	}

	public void setDelayMillis(int delayMillis) {
		this.delayMillis = delayMillis;
	}
}
