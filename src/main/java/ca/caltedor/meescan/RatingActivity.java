/*
 * Shows a rating screen. The title includes the app label, and a message naming the patron's email
 * is shown only when the intent carries that extra. The 1, 3 and 5 star buttons and the close
 * button all go through submitRating, which sends only ratings in 1 to 5 through AppState and then
 * goes back to OpeningActivity with FLAG_ACTIVITY_CLEAR_TOP. That flag removes this screen when
 * OpeningActivity lies beneath it in the task. onRestart sends the user back to OpeningActivity in
 * the same way, so coming back to this screen from the background never leaves it showing. onStart
 * bounces the image in each time the screen becomes visible.
 */
package ca.caltedor.meescan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Rating activity class
 */
public class RatingActivity extends AppCompatActivity {

	/**
	 * Helper function to submit a rating and return to the opening screen
	 *
	 * @param stars the rating; values outside 1 to 5 submit nothing
	 */
	private void submitRating(int stars) {

		// anything to submit?
		if (stars >= 1 && stars <= 5) {

			// submit the rating
			AppState.getInstance().sendRating(stars, null);

		}

		// create the opening activity intent
		Intent intent = new Intent(this, OpeningActivity.class);

		// reopen instead of if it exists in memory
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// disable the cross-fade activity animation
		intent.putExtra("ca.caltedor.meescan.opening.no_animation", true);

		// start the opening activity
		startActivity(intent);
		// Close passes 0, which fails the 1-to-5 check, so it uses this same navigation without
		// sending anything. This method never calls finish; removing this screen depends on the
		// clear-top flag.
		overridePendingTransition(R.anim.activity_open_translate,
				R.anim.activity_close_scale2);

	}

	/**
	 * Called when the close button is pressed
	 */
	public void onClose(View v) {

		// just close the activity
		this.submitRating(0);

	}

	/**
	 * Called when the activity is created
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// super class
		super.onCreate(savedInstanceState);

		// show content
		setContentView(R.layout.activity_rating);

		// get the activity title
		String title = getString(R.string.rating_title, MeescanApplication.getAppLabel());

		// set the activity title
		((TextView) findViewById(R.id.rating_title)).setText(title);

		// get the message view
		TextView statusView = findViewById(R.id.rating_message);

		// patron email address provided?
		String emailAddress = getIntent().getStringExtra("ca.caltedor.meescan.rating.email");

		// no email address?
		if (emailAddress == null) {

			// hide
			statusView.setVisibility(View.GONE);

		} else {

			// set text and show
			statusView.setText(getString(R.string.rating_message, emailAddress));
			// Visibility is set in both branches, so the layout's default visibility never decides
			// what shows.
			statusView.setVisibility(View.VISIBLE);

		}

	}

	/**
	 * Called when the 1-star button is pressed
	 *
	 * @param view the clicked view
	 */
	public void onRating1(View view) {

		// submit
		this.submitRating(1);

	}

	/**
	 * Called when the 3-star button is pressed
	 *
	 * @param view the clicked view
	 */
	public void onRating3(View view) {

		// submit
		this.submitRating(3);

	}

	/**
	 * Called when the 5-star button is pressed
	 *
	 * @param view the clicked view
	 */
	public void onRating5(View view) {

		// submit
		this.submitRating(5);

	}

	/**
	 * Called after the activity is stopped and before it is restarted
	 */
	@Override
	protected void onRestart() {

		// super class
		super.onRestart();

		// create the opening activity intent
		Intent intent = new Intent(this, OpeningActivity.class);

		// reopen instead of if it exists in memory
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// disable the cross-fade activity animation
		intent.putExtra("ca.caltedor.meescan.opening.no_animation", true);

		// start the opening activity
		startActivity(intent);
		// Zero animations make the redirect instant, unlike the animated exit in submitRating.
		overridePendingTransition(0, 0);

	}

	/**
	 * Called after the activity is started
	 */
	@Override
	public void onStart() {

		// base class
		super.onStart();

		// create the scale animation
		ScaleAnimation scale =
				new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF,
						0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

		// load the animation
		scale.setInterpolator(this, android.R.anim.bounce_interpolator);
		// Scales from 0 to full size around the image's center over 1000 ms with a bounce. The
		// animation is created in onStart, so it replays each time the screen becomes visible, not
		// only on creation.
		scale.setDuration(1000);

		// animate the check image
		((ImageView) findViewById(R.id.rating_image)).startAnimation(scale);

	}

}
