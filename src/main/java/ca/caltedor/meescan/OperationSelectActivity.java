/*
 * Lets the patron choose between checking items out and returning them. Each button handler writes
 * AppState's itemReturn flag and then starts MainActivity, so the flag is already set when
 * MainActivity is created.
 */
package ca.caltedor.meescan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The two button handlers are public and take a View, the signature that android:onClick layout
 * attributes require.
 */
public class OperationSelectActivity extends AppCompatActivity {

	// class references
	private ImageButton returnButton = null;
	private ImageButton checkoutButton = null;
	private View footerView = null;

	/**
	 * Opens the main activity
	 */
	private void openMainActivity() {

		// create the main activity
		Intent intent = new Intent(OperationSelectActivity.this,
				MainActivity.class);

		// start the activity
		startActivity(intent);
		// Must come right after startActivity to replace the default transition with the slide-in
		// and scale-out pair.
		overridePendingTransition(R.anim.activity_open_translate,
				R.anim.activity_close_scale2);

	}

	/**
	 * Called when the checkout button is pressed
	 */
	public void onCheckoutButton(View v) {

		// set the return flag
		AppState.getInstance().itemReturn = false;

		// open the main activity
		openMainActivity();

	}

	/**
	 * Called when the activity is created
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// super class
		super.onCreate(savedInstanceState);

		// show content
		setContentView(R.layout.activity_operation_select);

		// capture controls
		checkoutButton = findViewById(R.id.operation_select_btn_checkout);
		// Looked up by id, so the layout must define these ids or the fields stay null.
		returnButton = findViewById(R.id.operation_select_btn_return);
		footerView = findViewById(R.id.footer);

	}

	/**
	 * Called when the return button is pressed
	 */
	public void onReturnButton(View v) {

		// set the return flag
		AppState.getInstance().itemReturn = true;

		// open the main activity
		openMainActivity();

	}

}
