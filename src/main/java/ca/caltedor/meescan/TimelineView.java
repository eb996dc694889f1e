/*
 * Draws a vertical progress timeline: a line down the view's horizontal center with bulletCount
 * evenly spaced markers, the last one optionally a triangle for an error ending. Progress is a
 * float measured in bullets, clamped to 0 to bulletCount-1. animateProgress turns it into a
 * cut-off copy of the line plus a full or empty outline for each bullet, and onDraw strokes these
 * in the active color over the inactive ones. Attributes come from XML in the constructor. Every
 * setter and every size change calls rebuildPaths, which lays out the geometry again from the
 * current width and height and reapplies progress without animation. setProgress animates, and a
 * sweep across the whole range takes 500 ms.
 */
package ca.caltedor.meescan;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class TimelineView extends View {

	// class variables
	private Paint outlinePaint;
	/**
	 * Paints are configured in rebuildPaths, which is why color and width setters rebuild.
	 */
	private Paint fillPaint;
	private Paint progressPaint;
	private Paint errorPaint;
	private int fillColor;
	private int activeLineColor;
	private int inactiveLineColor;
	private int errorLineColor;
	private float bulletRadius;
	private float lineWidth;
	/**
	 * Full-length line from the first bullet's center to the last one's.
	 */
	private Path linePath;
	/**
	 * One outline per bullet; the last is a triangle when errorEnding is set.
	 */
	private Path[] bulletPaths;
	/**
	 * Copy of the line cut off at the progress point, rebuilt on each update.
	 */
	private Path progressLinePath;
	/**
	 * Per-bullet progress outlines, each either the full perimeter or empty.
	 */
	private Path[] progressPaths;
	private int bulletCount;
	/**
	 * In bullet units, clamped to 0 to bulletCount-1; when animating, it already holds the target
	 * while frames catch up.
	 */
	private float progress;
	private boolean errorEnding;
	/**
	 * At most one animation runs; any earlier one is cancelled before another starts.
	 */
	private ValueAnimator animator = null;

	/**
	 * First constructor
	 */
	public TimelineView(Context context, AttributeSet attrs) {
		// There is no Context-only constructor, so the view is built with attributes, as layout
		// inflation does.
		this(context, attrs, 0);
	}

	/**
	 * Second constructor
	 */
	public TimelineView(Context context, AttributeSet attrs, int defStyleAttr) {

		// base class
		super(context, attrs, defStyleAttr);

		// get our defined attributes
		TypedArray attrsArray =
				context.getTheme().obtainStyledAttributes(attrs, R.styleable.TimelineView,
						0, 0);
		// The finally block recycles the array even if reading an attribute throws. Defaults are a
		// 10 px radius, 4 bullets and a 5 px line.
		try {

			// read the current progress
			progress = attrsArray.getFloat(R.styleable.TimelineView_progress, 0);

			// read the bullet radius
			bulletRadius
					= attrsArray.getDimensionPixelSize(R.styleable.TimelineView_bulletRadius, 10);

			// read the number of bullets
			bulletCount = attrsArray.getInt(R.styleable.TimelineView_bulletCount, 4);

			// read the line width
			lineWidth = attrsArray.getDimensionPixelSize(R.styleable.TimelineView_lineWidth, 5);

			// read the line color
			inactiveLineColor
					= attrsArray.getColor(R.styleable.TimelineView_lineColor, 0xFFCCCCCC);

			// read the background color
			fillColor = attrsArray.getColor(R.styleable.TimelineView_fillColor, 0xFFFFFFFF);

			// read the progress line color
			activeLineColor =
					attrsArray.getColor(R.styleable.TimelineView_activeLineColor, 0xFF00FF00);

			// read the error line color
			errorLineColor =
					attrsArray.getColor(R.styleable.TimelineView_errorLineColor, 0xFFFF0000);

			// read the error ending flag
			errorEnding = attrsArray.getBoolean(R.styleable.TimelineView_errorEnding, false);

		} finally {

			// recycle the attributes
			attrsArray.recycle();

		}

		// create the master paths
		linePath = new Path();
		// Created once and reused; rebuildPaths only resets them.
		progressLinePath = new Path();

		// create the bullet paint objects
		outlinePaint = new Paint();
		// Paints are created here but styled in rebuildPaths.
		fillPaint = new Paint();
		progressPaint = new Paint();
		errorPaint = new Paint();

		// rebuild the paths
		rebuildPaths();

	}

	/**
	 * Rebuilds the path objects
	 */
	protected void rebuildPaths() {

		// get the dimensions of the view
		float xCenter = getWidth() / 2.0f;
		// Bullets sit at odd multiples of the spacing. For example, a height of 400 with 4 bullets
		// gives a spacing of 50, centers at 50, 150, 250 and 350, and the line runs from 50 to
		// 350. During construction the size is still 0, so the paths stay degenerate until
		// onSizeChanged.
		float ySpacing = getHeight() / (float) (bulletCount * 2);

		// configure the outline paint object
		outlinePaint.setStrokeCap(Paint.Cap.ROUND);
		// All four paints share the round caps, round joins and line width, and differ only in
		// style and color.
		outlinePaint.setStrokeJoin(Paint.Join.ROUND);
		outlinePaint.setStrokeWidth(lineWidth);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setColor(inactiveLineColor);

		// configure the fill paint object
		fillPaint.setStrokeCap(Paint.Cap.ROUND);
		fillPaint.setStrokeJoin(Paint.Join.ROUND);
		fillPaint.setStrokeWidth(lineWidth);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(fillColor);

		// configure the progress paint object
		progressPaint.setStrokeCap(Paint.Cap.ROUND);
		progressPaint.setStrokeJoin(Paint.Join.ROUND);
		progressPaint.setStrokeWidth(lineWidth);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setColor(activeLineColor);

		// configure the error paint object
		errorPaint.setStrokeCap(Paint.Cap.ROUND);
		errorPaint.setStrokeJoin(Paint.Join.ROUND);
		errorPaint.setStrokeWidth(lineWidth);
		errorPaint.setStyle(Paint.Style.STROKE);
		errorPaint.setColor(errorLineColor);

		// build the master line path
		linePath.reset();
		// Starts at the first bullet's center.
		linePath.moveTo(xCenter, ySpacing);
		// (2n-1)·spacing is the last bullet's center, so the line never extends past the outer
		// bullets.
		linePath.lineTo(xCenter, (((bulletCount * 2) - 1) * ySpacing));

		// create the bullet paths
		bulletPaths = new Path[bulletCount];
		// New arrays each rebuild, sized to the current count.
		progressPaths = new Path[bulletCount];
		for (int i = 0; i < bulletCount; i++) {

			// create the path and add a circle to it
			bulletPaths[i] = new Path();
			progressPaths[i] = new Path();

			// get the y center position of the bullet
			float yCenter = ((2 * i) + 1) * ySpacing;

			// error case?
			if (errorEnding && i == (bulletCount - 1)) {

				// create the error bullet
				bulletPaths[i].moveTo(xCenter, yCenter - bulletRadius);
				// Equilateral triangle inscribed in the bullet's circle, with the apex at the top
				// and bottom corners at ±r·cos30° and +r·sin30°. For r = 10, the corners are about
				// ±8.66 across and 5 down.
				float xRadius = bulletRadius * (float) Math.cos(Math.PI / 6);
				float yRadius = bulletRadius * (float) Math.sin(Math.PI / 6);
				bulletPaths[i].lineTo(xCenter + xRadius, yCenter + yRadius);
				bulletPaths[i].lineTo(xCenter - xRadius, yCenter + yRadius);
				bulletPaths[i].lineTo(xCenter, yCenter - bulletRadius);

			} else {

				// create a standard bullet
				bulletPaths[i].addCircle(xCenter, yCenter, bulletRadius, Path.Direction.CW);

			}

		}

		// apply the current progress without animation
		animateProgress(progress, false);

	}

	/**
	 * Sets the progress, optionally animated
	 */
	public void animateProgress(float progress, boolean animate) {

		// try to cancel the animation
		if (animator != null) {

			// try to cancel the current animation
			animator.removeAllListeners();
			// Cancelled and dropped so a stale animation cannot keep rewriting the shared paths.
			animator.cancel();
			animator = null;

		}

		// anything here?
		if (bulletCount > 0) {

			// constrain the value
			progress = Math.max(0, Math.min(progress, (bulletCount - 1)));

			// create the progress path measure
			PathMeasure progressLevelMeasure = new PathMeasure(linePath, false);
			// The line length is (2n-2)·spacing, so progress p covers p/(n-1) of it. With the 400
			// px example the length is 300, and p = 1.5 ends at y = 200, midway between the second
			// and third bullets.
			float lineLength = progressLevelMeasure.getLength();
			PathMeasure[] progressBulletMeasure = new PathMeasure[bulletCount];
			float[] fillLevels = new float[bulletCount];
			for (int i = 0; i < bulletCount; i++) {

				progressBulletMeasure[i] = new PathMeasure(bulletPaths[i], false);
				// Full perimeter of each bullet, so outlines are drawn either whole or not at all,
				// never partly.
				fillLevels[i] = progressBulletMeasure[i].getLength();

			}

			// animate the progress level?
			if (animate) {

				// nothing to do if the progress is unchanged
				if (progress != this.progress) {

					// create the animator
					animator = ValueAnimator.ofFloat(this.progress, progress);
					// Duration is 500 ms times the fraction of the range covered; with 4 bullets,
					// going from 1 to 2 takes about 166 ms. this.progress is set to the target
					// before start, so getProgress and onDraw's error check see the target during
					// the animation.
					animator.setDuration(
							(int) (500.0f * Math.abs(this.progress - progress) / (bulletCount - 1)));
					// Linear, so the line grows at a steady speed.
					animator.setInterpolator(new LinearInterpolator());

					// final variables for anonymous classes
					final float finalLineLength = lineLength;

					// add the update listener
					animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

						// Runs for each frame with a value between the old and new progress,
						// rebuilding the line segment and the bullet outlines from the measures
						// captured above.
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {

							// get the animated value
							float animatedValue
									= (float) animation.getAnimatedValue();

							// get the animated level
							float xProgressLevel = finalLineLength * (animatedValue / (bulletCount - 1));

							// create the truncated master line
							progressLinePath.reset();
							// Cut from the start of the line, beginning with a moveTo so the
							// segment stands alone.
							progressLevelMeasure.getSegment(0, xProgressLevel, progressLinePath, true);

							// get the animating progress
							for (int i = 0; i < bulletCount; i++) {

								// bullets beyond the current progress get an empty progress outline
								float fillLevel = 0.0f;

								// bullets the progress has reached get the full outline
								if (animatedValue >= i) {

									// A bullet lights up as soon as the value reaches its index; a
									// value of 1.5 fills bullets 0 and 1.
									fillLevel = fillLevels[i];

								} // end if

								// truncate the path
								progressPaths[i].reset();
								// A length of 0 leaves the bullet's progress outline empty.
								progressBulletMeasure[i].getSegment(0, fillLevel, progressPaths[i], true);

							} // end for

							// trigger an on draw
							invalidate();

						} // end onAnimationUpdate

					});

					// store the current progress value
					this.progress = progress;

					// start the animator
					animator.start();

				}

			} else {

				// create the truncated master line
				progressLinePath.reset();
				// Same mapping as the animated case, applied at once.
				progressLevelMeasure.getSegment(0, lineLength * (progress / (bulletCount - 1)),
						progressLinePath, true);
				invalidate();

				// set the new progress
				this.progress = progress;

				// get the animating progress
				for (int i = 0; i < bulletCount; i++) {

					// bullets beyond the current progress get an empty progress outline
					float fillLevel = 0.0f;

					// bullets the progress has reached get the full outline
					if (this.progress >= i) {

						// Same rule as the animation, but using the stored, clamped progress.
						fillLevel = fillLevels[i];

					} // end if

					// truncate the path
					progressPaths[i].reset();
					progressBulletMeasure[i].getSegment(0, fillLevel, progressPaths[i], true);

				} // end for

				// trigger an on draw
				invalidate();

			}

		}

	}

	/**
	 * Returns the active line color
	 */
	public int getActiveLineColor() {

		return activeLineColor;

	}

	/**
	 * Returns the bullet count
	 */
	public int getBulletCount() {

		return bulletCount;

	}

	/**
	 * Returns the bullet radius
	 */
	public float getBulletRadius() {

		return bulletRadius;

	}

	/**
	 * Returns the error ending state
	 */
	public boolean getErrorEnding() {

		return errorEnding;

	}

	/**
	 * Returns the error line color attribute
	 */
	public int getErrorLineColor() {

		return errorLineColor;

	}

	/**
	 * Returns the fill color
	 */
	public int getFillColor() {

		return fillColor;

	}

	/**
	 * Returns the inactive line color
	 */
	public int getInactiveLineColor() {

		return inactiveLineColor;

	}

	/**
	 * Returns the line width
	 */
	public float getLineWidth() {

		return lineWidth;

	}

	/**
	 * Returns the progress
	 */
	public float getProgress() {

		return progress;

	}

	/**
	 * Called to draw the view
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		// base class
		super.onDraw(canvas);

		// error?
		boolean isErrorEnd = this.errorEnding && this.progress == (bulletCount - 1);

		// draw the master line
		canvas.drawPath(linePath, outlinePaint);

		// draw the progress line if we are not in error state
		if (!isErrorEnd) {

			// In error mode the progress line is left out, so the track shows only in its inactive
			// color.
			canvas.drawPath(progressLinePath, progressPaint);

		}

		// render the individual bullets
		for (int i = 0; i < bulletCount; i++) {

			// Fill first, in the fill color, hides the line passing under each bullet; the outline
			// then goes on top.
			canvas.drawPath(bulletPaths[i], fillPaint);
			// Inactive outline under any progress outline.
			canvas.drawPath(bulletPaths[i], outlinePaint);

			// render the progress
			if (!isErrorEnd) {

				// Progress outlines are empty for bullets not yet reached, so drawing every one is
				// harmless.
				canvas.drawPath(progressPaths[i], progressPaint);

			} else if (i == (bulletCount - 1)) {

				// draw as error
				canvas.drawPath(progressPaths[i], errorPaint);

			}

		}

	}

	/**
	 * Called when the view size changes
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		// base class
		super.onSizeChanged(w, h, oldw, oldh);

		// rebuild the paths
		rebuildPaths();

	}

	/**
	 * Sets the active color attribute
	 */
	public void setActiveLineColor(int value) {

		// An unchanged value skips the rebuild. Any change rebuilds every path and paint, which
		// also cancels a running animation and jumps to the stored progress.
		if (value != activeLineColor) {

			activeLineColor = value;
			rebuildPaths();

		}

	}

	/**
	 * Sets the bullet count
	 */
	public void setBulletCount(int value) {

		if (value != bulletCount) {

			// A new count re-lays out the bullets, and the rebuild clamps progress to the new
			// range.
			bulletCount = value;
			rebuildPaths();

		}

	}

	/**
	 * Sets the bullet radius
	 */
	public void setBulletRadius(float value) {

		if (value != bulletRadius) {

			bulletRadius = value;
			rebuildPaths();

		}

	}

	/**
	 * Sets the error ending state
	 */
	public void setErrorEnding(boolean value) {

		if (value != errorEnding) {

			errorEnding = value;
			rebuildPaths();

		}

	}

	/**
	 * Sets the error line color attribute
	 */
	public void setErrorLineColor(int value) {

		if (value != errorLineColor) {

			errorLineColor = value;
			rebuildPaths();

		}

	}

	/**
	 * Sets the fill color
	 */
	public void setFillColor(int value) {

		if (value != fillColor) {

			fillColor = value;
			rebuildPaths();

		}

	}

	/**
	 * Sets the inactive line color
	 */
	public void setInactiveLineColor(int value) {

		if (value != inactiveLineColor) {

			inactiveLineColor = value;
			rebuildPaths();

		}

	}

	/**
	 * Sets the line width
	 */
	public void setLineWidth(float value) {

		if (value != lineWidth) {

			lineWidth = value;
			rebuildPaths();

		}

	}

	/**
	 * Sets the progress
	 */
	public void setProgress(float progress) {

		// Always animated; call animateProgress with false to jump without animation.
		this.animateProgress(progress, true);

	}

}
