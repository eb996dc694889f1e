/*
 * Each autofocus completion, whether it succeeded or not, schedules a retry one second later. The
 * retry runs on the Handler's thread, which is the thread that built this callback and must have a
 * Looper.
 */
package ca.caltedor.meescan;

import android.hardware.Camera;
import android.os.Handler;

/**
 * Re-arms autofocus a second after each focus pass, for as long as the scanner has its camera
 * open.
 */
class AutoFocusCallback implements Camera.AutoFocusCallback
{
	final ScannerActivity activity;
	private final Handler handler = new Handler();

	AutoFocusCallback(ScannerActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera)
	{
		handler.postDelayed(new AutoFocusRetry(this, camera), 1000);
	}
}
