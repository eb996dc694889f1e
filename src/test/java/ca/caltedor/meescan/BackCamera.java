/*
 * Extends Robolectric's ShadowCamera so the scanner's camera code runs in tests. install adds
 * camera 0 as back-facing. getParameters adds focus and flash modes and remembers the camera being
 * used. showSurface hands the preview a surface, and frame builds a grayscale NV21 image and
 * pushes it through that camera's preview callback. frame needs getParameters to have run first,
 * since opened is set only there.
 */
package ca.caltedor.meescan;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * The device's back camera, on Robolectric's camera: it reports focus and flash modes as a real
 * one does, shows the scanner a surface, and hands it preview frames with a barcode drawn in them.
 * Tests that scan use @Config(shadows = BackCamera.class) and call {@link #install()}.
 */
@Implements(Camera.class)
public class BackCamera extends ShadowCamera
{
   static final int WIDTH = 640;
   static final int HEIGHT = 480;
   /**
    * Static and set on every getParameters call, so it points at the camera most recently queried.
    */
   static Camera opened;

   @RealObject
   private Camera real;

   static void install()
   {
      Camera.CameraInfo info = new Camera.CameraInfo();
      info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
      ShadowCamera.addCameraInfo(0, info);
   }

   @Implementation
   @Override
   protected Camera.Parameters getParameters()
   {
      Camera.Parameters parameters = super.getParameters();
      // Filled only when focus modes are missing, with auto and continuous-picture focus plus an
      // off/torch flash.
      if (parameters.get("focus-mode-values") == null)
      {
         parameters.set("focus-mode-values", "auto,continuous-picture");
         parameters.set("flash-mode-values", "off,torch");
         parameters.set("flash-mode", "off");
      }
      opened = real;
      return parameters;
   }

   /**
    * Gives the scanner's preview its surface once the camera is set up, as the display does.
    */
   static void showSurface(Host host, ScannerActivity scanner)
   {
      TextureView preview = scanner.findViewById(R.id.cameraPreview);
      host.waitFor("the camera", () -> preview.getVisibility() == android.view.View.VISIBLE);
      SurfaceTexture surface = new SurfaceTexture(false);
      preview.setSurfaceTexture(surface);
      // Calls the scanner's own listener at 640×480; the scanner must have set the listener by the
      // time the preview is visible.
      preview.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, WIDTH, HEIGHT);
   }

   /**
    * Hands the scanner one preview frame (NV21) with the barcode drawn across it; a null format
    * gives a blank frame.
    */
   static void frame(BarcodeFormat format, String text) throws Exception
   {
      // The barcode is one row high and asked for at 560 wide. A blank frame uses a 1×1 empty
      // matrix, so no pixel is dark.
      BitMatrix bars = format == null ? new BitMatrix(1) : new MultiFormatWriter().encode(text, format, WIDTH - 80, 1);
      byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
      for (int y = 0; y < HEIGHT; y++)
      {
         for (int x = 0; x < WIDTH; x++)
         {
            // Centres the bars: with a 560-wide code, bx is 0 at x = 40, so the bars fill x 40 to
            // 599 on every row.
            int bx = x - (WIDTH - bars.getWidth()) / 2;
            boolean dark = bx >= 0 && bx < bars.getWidth() && bars.get(bx, 0);
            frame[y * WIDTH + x] = (byte) (dark ? 0 : 255);
         }
      }
      // The half-size plane after the luma holds the interleaved chroma, where 128 means no
      // colour, leaving only black and white. Size: 640 × 480 × 3 / 2 = 460800 bytes.
      java.util.Arrays.fill(frame, WIDTH * HEIGHT, frame.length, (byte) 128);
      shadowOf(opened).invokePreviewCallback(frame);
   }
}
