/*
 * Re-runs an auto-focus request, with the owner as callback, only while the owner's activity still
 * reports its camera open, and ignores any exception the call throws.
 */
package ca.caltedor.meescan;

import android.hardware.Camera;

class AutoFocusRetry implements Runnable
{
	final AutoFocusCallback owner;
	final Camera camera;
	
	AutoFocusRetry(AutoFocusCallback owner, Camera camera)
	{
		this.owner = owner;
		this.camera = camera;
	}
	
	@Override
	public void run()
	{
		if(ScannerActivity.isCameraOpened(this.owner.activity))
		{
			try
			{
				this.camera.autoFocus(this.owner);
			}
			catch(Exception e)
			{
				// Ignore any exceptions here
			}
		}
	}
}
