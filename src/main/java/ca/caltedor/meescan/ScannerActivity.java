/*
 * A scanning screen that opens the back camera on a background task, copies a 100-row luminance
 * strip from each preview frame into a shared buffer, and decodes that buffer with ZXing on a 10
 * ms timer thread. The preview thread and the timer thread hand off through the frame-ready and
 * decoding flags under one lock, and the UI thread clears them after it handles each decode. A
 * decoded text must be in an allowed format and fully match the pattern; the template then
 * rewrites it, and it is returned through setResult and finish. Typed entries go through the same
 * pattern check, and surface, pause and flash events stop and restart the preview.
 */
package ca.caltedor.meescan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Camera preview activity that decodes a 100-row strip across the middle of each frame, and
 * finishes with a barcode that passes the pattern. A barcode can also be typed in by hand. The
 * result goes back as RESULT_OK with the extra "ca.caltedor.meescan.barcode".
 */
public class ScannerActivity
  extends AppCompatActivity
  implements TextureView.SurfaceTextureListener, Camera.PreviewCallback, TextView.OnEditorActionListener, View.OnTouchListener, TextWatcher
{
  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MeescanApplication.getAppContext());
  private Camera camera = null;
  /**
   * Index of the back-facing camera found by the setup task; it stays -1 until that task runs.
   */
  private int cameraId = -1;
  private final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
  private int frameWidth = 0;
  private int frameHeight = 0;
  /**
   * Receives whole preview frames from the camera; its size comes from the preview size and pixel
   * format, so it is allocated only after the preview size is fixed.
   */
  private byte[] callbackBuffer;
  /**
   * Holds the luminance strip, previewWidth by previewHeight bytes, that the preview thread writes
   * and the timer thread decodes, so it is accessed under lock.
   */
  private volatile byte[] scanBuffer = null;
  /**
   * Strip size in decoder coordinates: the width is the full rotated frame width and the height is
   * always 100 rows.
   */
  private int previewWidth;
  private int previewHeight;
  /**
   * Set true once a strip is copied and cleared only after its decode is handled, so
   * onPreviewFrame leaves the buffer alone while it is being decoded.
   */
  private volatile boolean frameReadyFlag = false;
  /**
   * Stops a second timer tick from starting a decode while one is still running or waiting on the
   * UI thread.
   */
  private volatile boolean decodingFlag = false;
  private MultiFormatReader reader;
  private boolean soundLoaded = false;
  private SoundPool soundPool;
  private int beepSoundId;
  private boolean cameraOpened = false;
  private EditText activeEditText = null;
  private Timer scanTimer = null;
  /**
   * Guards the two flags and the scan buffer across the camera preview thread, the timer thread
   * and the UI thread.
   */
  private final Object lock = new Object();
  private Pattern pattern;
  /**
   * When false, decoding splits the strip into four bands and requires agreement between them;
   * when true, the whole strip is decoded once.
   */
  private boolean singleShotDecode = false;
  /**
   * Stays true for one second after a rejected typed entry, so decode results that find nothing
   * don't hide the no-match message during that time.
   */
  private boolean invalidEntryPending = false;
  private boolean previewRunning = false;
  /**
   * Set by onPause when a preview was running, so that onResume knows to restart it.
   */
  private boolean resumePreview = false;
  private boolean useSounds;
  private boolean useHaptics;
  /**
   * Together with lastScanTime, a previous scan passed in by the caller; the same result within
   * 5000 ms of that time is ignored.
   */
  private String lastBarcode = null;
  private long lastScanTime = -1;
  private boolean scanOnly;
  private int displayRotation;
  /**
   * True when the display rotation is 90 or 270 degrees, so frame width and height are exchanged
   * between camera and screen coordinates.
   */
  private boolean sizeSwapped;
  private boolean hasFlash;
  private String template;
  private boolean multiScanEnabled;

  // Views
  private View noMatchView;
  private TextureView previewView;
  private View controlsView;
  private View touchArea;
  private View bottomBar;
  private View cameraErrorView;
  private RelativeLayout scanFrame;
  private ImageButton flashButton;
  private EditText manualEntryField;
  private Switch multiScanSwitch;
  private TextView multiScanLabel;
  /**
   * Formats the caller asked for, copied before extra formats are added to the reader, so any
   * other decoded format can be rejected.
   */
  Collection allowedFormats;
  private String config;
  /**
   * Starts as the user preference, but after camera setup it is true only when macro or auto focus
   * mode was chosen.
   */
  private boolean focusAssist;

  // Used by the auto-focus retry to check whether the camera is still open
  static boolean isCameraOpened(ScannerActivity activity)
  {
    return activity.cameraOpened;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.scanner);

    // All preferences and intent extras are read before the views exist, because configureReader
    // and the setup task depend on them.
    this.focusAssist = prefs.getBoolean("focusAssist", false);
    this.useSounds = prefs.getBoolean("useSounds", true);
    this.useHaptics = prefs.getBoolean("useHaptics", true);
    this.hasFlash = getPackageManager().hasSystemFeature("android.hardware.camera.flash");
    this.multiScanEnabled = getIntent().getBooleanExtra("ca.caltedor.meescan.scanner.multi_scan_enabled", false);
    this.lastBarcode = getIntent().getStringExtra("ca.caltedor.meescan.scanner.last_scan_barcode");
    this.lastScanTime = getIntent().getLongExtra("ca.caltedor.meescan.scanner.last_scan_time", -1);

    try
    {
      // A missing pattern extra makes compile throw, which leaves both pattern and template null,
      // so applyPattern then accepts no text.
      this.pattern = Pattern.compile(getIntent().getStringExtra("ca.caltedor.meescan.scanner.pattern"));
      this.template = getIntent().getStringExtra("ca.caltedor.meescan.scanner.template");
    }
    catch(Exception e)
    {
      this.pattern = null;
      this.template = null;
    }

    configureReader();

    // Setup sounds
    this.soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
    // Sound playback waits for this flag, so a scan before loading completes gives no beep.
    this.soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
    {
      @Override
      public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
      {
      soundLoaded = true;
      }
    });
    this.beepSoundId = this.soundPool.load(this, R.raw.beep, 1);

    // Initialize views
    this.noMatchView = findViewById(R.id.no_match_message);
    this.previewView = (TextureView)findViewById(R.id.cameraPreview);
    this.cameraErrorView = findViewById(R.id.noCameraMessage);
    this.controlsView = findViewById(R.id.controls);
    this.touchArea = findViewById(R.id.touchArea);
    this.touchArea.setOnTouchListener(this);
    this.scanFrame = (RelativeLayout)findViewById(R.id.scanFrame);
    this.flashButton = (ImageButton)findViewById(R.id.flashButton);
    this.bottomBar = findViewById(R.id.bottombar);
    this.manualEntryField = (EditText)findViewById(R.id.manual_entry_field);
    this.manualEntryField.setOnEditorActionListener(this);
    this.manualEntryField.addTextChangedListener(this);
    this.multiScanSwitch = (Switch)findViewById(R.id.action_enable_multi);
    this.multiScanLabel = (TextView)findViewById(R.id.text_enable_multi);

    // The switch appears only when the caller enables multi-scan, and its initial state comes from
    // the intent.
    if(this.multiScanEnabled)
    {
      this.multiScanSwitch.setVisibility(View.VISIBLE);
      boolean multiScan = getIntent().getBooleanExtra("ca.caltedor.meescan.scanner.multi_scan", false);
      this.multiScanSwitch.setChecked(multiScan);
      this.multiScanLabel.setVisibility(multiScan ? View.VISIBLE : View.INVISIBLE);
    }
    else
    {
      this.multiScanSwitch.setVisibility(View.INVISIBLE);
      this.multiScanSwitch.setChecked(false);
      this.multiScanLabel.setVisibility(View.INVISIBLE);
    }

    // Everything stays hidden until the camera setup task reports success or failure in
    // onPostExecute.
    this.previewView.setVisibility(View.INVISIBLE);
    this.controlsView.setVisibility(View.INVISIBLE);
    this.touchArea.setVisibility(View.INVISIBLE);
    this.cameraErrorView.setVisibility(View.INVISIBLE);
    this.noMatchView.setVisibility(View.INVISIBLE);
    this.flashButton.setVisibility(View.INVISIBLE);
    this.bottomBar.setVisibility(View.INVISIBLE);
    this.manualEntryField.setVisibility(View.INVISIBLE);

    this.previewView.setSurfaceTextureListener(this);

    // Opening the camera blocks, so it runs off the UI thread; the preview itself starts only when
    // the surface texture becomes available.
    new CameraSetupTask(this).execute();
  }

  @Override
  protected void onDestroy()
  {
    if(this.camera != null)
    {
      // Cleared before release so that an auto-focus retry still pending sees the camera as closed
      // and makes no call on it.
      this.cameraOpened = false;

      // Release the camera
      this.camera.release();
      this.camera = null;
    }
    this.soundPool.release();
    super.onDestroy();
  }

  public void onDoneScanning(View v)
  {
    this.finish();
  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
  {
    // Handle manual entry
    if(v == this.manualEntryField && ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE))
    {
      // Check for a legit barcode pattern
      String result = applyPattern(this.manualEntryField.getText().toString());

      // A matching entry ends the activity with the same result path as a camera scan.
      if(result != null)
      {
        // Kill the preview and return the result
        stopScanning(result, true);
        hideKeyboard();
      }
      else
      {
        // Show invalid entry for 1 second
        this.noMatchView.setVisibility(View.VISIBLE);
        // The message itself stays visible; only the flag is cleared after 1000 ms, after which
        // the next empty decode can hide it.
        this.invalidEntryPending = true;

        // Clear the pending flag after 1 second
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
          @Override
          public void run()
          {
            invalidEntryPending = false;
          }
        }, 1000);
      }
      return true;
    }
    return false;
  }

  public void onFlashButton(View v)
  {
    SurfaceTexture surface = this.previewView.getSurfaceTexture();

    // No surface means the preview isn't set up, and without the flash feature the camera
    // parameters are left as they are.
    if(surface != null && this.hasFlash)
    {
      // Set flash
      Camera.Parameters parameters = this.camera.getParameters();
      String flashMode = parameters.getFlashMode();
      // A null flash mode means the camera reports no flash control, and the button does nothing.
      if(flashMode != null)
      {
        // Scanning stops so the timer is cancelled before startPreview creates a new one, and the
        // parameters are changed on a stopped preview.
        stopScanning(null, true);
        if(flashMode.equals(Camera.Parameters.FLASH_MODE_TORCH))
        {
          parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
          this.flashButton.setImageResource(R.drawable.ic_flash_on_white_24dp);
        }
        else
        {
          parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
          this.flashButton.setImageResource(R.drawable.ic_flash_off_white_24dp);
        }
        // Torch on switches to off and any other mode switches to torch; the icon shows the action
        // the next press will take.
        this.camera.setParameters(parameters);

        // Restart preview
        startPreview(surface);
      }
    }
  }

  public void onManualEntryClick(View v)
  {
    showKeyboardFor(this.manualEntryField);
  }

  public void onMultiScanEnable(View v)
  {
    this.multiScanLabel.setVisibility(this.multiScanSwitch.isChecked() ? View.VISIBLE : View.INVISIBLE);
  }

  @Override
  public void onPause()
  {
    super.onPause();

    // Hide keyboard
    hideKeyboard();

    // The preview only restarts on resume if it was running when the activity paused.
    if(this.previewRunning)
    {
      stopScanning(null, true);
      this.resumePreview = true;
    }
  }

  @Override
  public void onPreviewFrame(byte[] data, Camera camera)
  {
    synchronized (this.lock)
    {
      // While a previous strip is still being decoded, new frames are dropped and the buffer is
      // not overwritten.
      if(!this.frameReadyFlag)
      {
        if(this.sizeSwapped)
        {
          // Copy camera data into buffer
          int destPos = 0;
          // In the rotated case the strip is a band of columns in the raw frame. For example, with
          // frameWidth 640, start is 270, so raw columns 270 to 369 become strip rows 0 to 99, and
          // each raw row becomes a strip column.
          int start = (this.frameWidth - this.previewHeight) / 2;
          for(int i = start; i < start + this.previewHeight; i++)
          {
            for(int j = 0; j < this.previewWidth; j++)
            {
              this.scanBuffer[destPos++] = data[i + j * this.frameWidth];
            }
          }
        }
        else
        {
          // Copy camera data into buffer
          int srcPos = (this.frameHeight - this.previewHeight) / 2 * this.frameWidth;
          // Only the first frameWidth times frameHeight bytes are used, which in the default NV21
          // format is the luminance plane. For example, with frameHeight 480 the copy starts at
          // row 190 and takes rows 190 to 289.
          System.arraycopy(data, srcPos, scanBuffer, 0, this.scanBuffer.length);
        }
        // Tells the timer thread that the strip is ready to decode.
        this.frameReadyFlag = true;
      }
    }
    // The buffer goes back to the camera whether or not it was copied, because with buffered
    // callbacks the camera delivers frames only into buffers it has been given.
    camera.addCallbackBuffer(data);
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // After a pause the surface texture still exists, so the preview is restarted directly instead
    // of waiting for onSurfaceTextureAvailable.
    if(this.resumePreview && !this.previewRunning)
    {
      startPreview(this.previewView.getSurfaceTexture());
    }
  }

  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
  {
    this.startPreview(surface);
  }

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
  {
    // Returning true tells the view to release the surface texture.
    this.stopScanning(null, true);
    // The view releases the surface texture.
    return true;
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
  {
    // Stop current preview
    stopScanning(null, true);

    // Start new preview
    startPreview(surface);
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture surface)
  {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count)
  {
    // Check for a legit barcode pattern and change color accordingly
    String result = applyPattern(this.manualEntryField.getText().toString());

    // Text turns green only when it fully matches the pattern and a template exists, which is the
    // same check used on submit.
    if(result != null)
    {
      this.manualEntryField.setTextColor(getResources().getColor(R.color.StandardGreen));
    }
    else
    {
      this.manualEntryField.setTextColor(getResources().getColor(R.color.StandardRed));
    }
  }

  @Override
  public void afterTextChanged(Editable s)
  {
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after)
  {
  }

  @Override
  public boolean onTouch(View v, MotionEvent event)
  {
    // Show the keyboard for touched edit fields, hide it otherwise
    if(v instanceof EditText)
    {
      showKeyboardFor((EditText)v);
    }
    else
    {
      hideKeyboard();
    }

    // Returning false lets the touched view keep handling the event normally.
    return false;
  }

  private void startPreview(SurfaceTexture surface)
  {
    try
    {
      // Start camera preview
      this.camera.setPreviewTexture(surface);
      this.camera.setPreviewCallbackWithBuffer(this);
      this.camera.addCallbackBuffer(this.callbackBuffer);
      this.camera.startPreview();

      // Start scan check timer
      this.scanTimer = new Timer();
      // A new timer is created on each start because stopScanning cancels the old one, and a
      // cancelled timer cannot schedule again. The task polls every 10 ms after a 10 ms delay.
      this.scanTimer.schedule(new TimerTask()
      {
        @Override
        public void run()
        {
          decodeFrame();
        }
      }, 10, 10);

      // Only when setup chose macro or auto focus mode is a one-shot auto-focus started here;
      // continuous modes need none.
      if(this.focusAssist)
      {
        // Start auto-focusing
        this.camera.autoFocus(new AutoFocusCallback(this));
      }

      this.previewRunning = true;
    }
    catch(Exception e)
    {
      // Any failure, such as a camera released in onDestroy, shows the error view, leaves
      // previewRunning false and keeps the controls hidden.
      this.cameraErrorView.setVisibility(View.VISIBLE);
      return;
    }

    // Show views
    this.scanFrame.setBackgroundResource(R.drawable.scaneframe_waiting);
    this.controlsView.setVisibility(View.VISIBLE);
    this.touchArea.setVisibility(View.VISIBLE);
  }

  private void stopScanning(final String result, boolean disconnectPreview)
  {
    // Cleared first, so onPause won't mark this preview for restart.
    this.previewRunning = false;

    // Stop handling frames
    synchronized (this.lock)
    {
      // Clearing the flag lets onPreviewFrame write again, but the timer is cancelled just after
      // this, so no new decode starts.
      this.frameReadyFlag = false;
    }

    // Stop checking for available barcodes
    if(this.scanTimer != null)
      this.scanTimer.cancel();

    // Stop preview
    if(this.camera != null)
    {
      // stopPreview may throw if the camera is already released; the view updates below still run.
      try
      {
        this.camera.stopPreview();
        this.camera.setPreviewCallbackWithBuffer(null);
      }
      catch(Exception e)
      {
        // Ignore
      }
    }

    // Hide views
    this.controlsView.setVisibility(View.INVISIBLE);
    this.noMatchView.setVisibility(View.INVISIBLE);
    this.cameraErrorView.setVisibility(View.INVISIBLE);

    // Finish with result
    if(result == null)
    {
      // Stopping without a result leaves the activity open; the touch area stays hidden until
      // startPreview shows it again.
      this.touchArea.setVisibility(View.INVISIBLE);
    }
    else
    {
      // Set result data
      Intent resultIntent = new Intent();
      // The extra key "ca.caltedor.meescan.barcode" is what callers read the scanned or typed
      // value from.
      resultIntent.putExtra("ca.caltedor.meescan.barcode", result);
      // The multi-scan flag is reported only when the caller enabled multi-scan and the switch is
      // on.
      if(this.multiScanEnabled && this.multiScanSwitch.isChecked())
      {
        resultIntent.putExtra("ca.caltedor.meescan.multi_scan", true);
      }
      setResult(Activity.RESULT_OK, resultIntent);

      // Finish activity
      finish();
    }
  }

  private void hideKeyboard()
  {
    // The entry field is single use: hiding the keyboard also clears the text and hides the field.
    if(this.activeEditText != null)
    {
      this.activeEditText.setCursorVisible(false);
      InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
      inputManager.hideSoftInputFromWindow(this.activeEditText.getWindowToken(), 0);
      this.activeEditText.clearFocus();
      this.activeEditText.setText(null);
      this.activeEditText.setVisibility(View.INVISIBLE);
      this.activeEditText = null;
    }
  }

  private void showKeyboardFor(EditText textBox)
  {
    // The previous field's cursor is hidden before focus moves to the new one.
    if(this.activeEditText != null)
    {
      this.activeEditText.setCursorVisible(false);
    }

    this.activeEditText = textBox;

    // Text is cleared before the field is shown, so each manual entry starts empty.
    this.activeEditText.setText(null);
    this.activeEditText.setVisibility(View.VISIBLE);
    this.activeEditText.setCursorVisible(true);
    InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    inputManager.showSoftInput(this.activeEditText, 0);
    textBox.requestFocus();
  }

  private void configureReader()
  {
    // The config extra is a space-separated list of format names and options such as "FAST".
    this.scanOnly = getIntent().getBooleanExtra("ca.caltedor.meescan.scanner.scan_only", false);
    this.config = getIntent().getStringExtra("ca.caltedor.meescan.scanner.config");
    this.reader = new MultiFormatReader();

    // Get formats and hints
    Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
    // The returned list is modified below, so allowedFormats is copied from it before the extra
    // formats are added.
    Collection formats = parseFormats(this.config);
    this.allowedFormats = new ArrayList(formats);

    // Add a few more formats to detect, so that barcodes in formats that are not allowed
    // can still be recognized and reported as not matching
    if(!formats.contains(BarcodeFormat.CODE_39))
    {
      formats.add(BarcodeFormat.CODE_39);
    }
    if(!formats.contains(BarcodeFormat.CODABAR))
    {
      formats.add(BarcodeFormat.CODABAR);
    }
    if(!formats.contains(BarcodeFormat.EAN_13))
    {
      formats.add(BarcodeFormat.EAN_13);
    }
    if(!formats.contains(BarcodeFormat.EAN_8))
    {
      formats.add(BarcodeFormat.EAN_8);
    }
    if(!formats.contains(BarcodeFormat.UPC_A))
    {
      formats.add(BarcodeFormat.UPC_A);
    }
    if(!formats.contains(BarcodeFormat.UPC_E))
    {
      formats.add(BarcodeFormat.UPC_E);
    }

    // Set reader hints
    hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);

    // Use fast mode if appropriate
    String[] configValues = this.config.split(" ");
    // TRY_HARDER is on by default, and any token equal to "FAST" turns it off.
    boolean calcTryHarder = true;
    for(String configValue : configValues)
    {
      if(configValue.trim().equals("FAST"))
      {
        calcTryHarder = false;
      }
    }

    // Try harder unless the FAST option is configured
    hints.put(DecodeHintType.TRY_HARDER, calcTryHarder ? Boolean.TRUE : Boolean.FALSE);

    // Set hints for this reader
    this.reader.setHints(hints);
  }

  static Collection parseFormats(String config)
  {
    // A new mutable list is returned on each call, so callers may add to it.
    Collection formats = new ArrayList();

    // Tokens are split on single spaces; unknown tokens and empty tokens from repeated spaces
    // match no case and are ignored, and repeated names are added twice.
    String[] configValues = config.split(" ");
    for(String c : configValues)
    {
      // For example, "EAN13 CODE128 FAST" gives EAN_13 and CODE_128, and "FAST" adds nothing here.
      switch(c.trim())
      {
        case "EAN8":
          formats.add(BarcodeFormat.EAN_8);
          break;
        case "UPCA":
          formats.add(BarcodeFormat.UPC_A);
          break;
        case "UPCE":
          formats.add(BarcodeFormat.UPC_E);
          break;
        case "EAN13":
          formats.add(BarcodeFormat.EAN_13);
          break;
        case "I2OF5":
          formats.add(BarcodeFormat.ITF);
          break;
        case "CODABAR":
          formats.add(BarcodeFormat.CODABAR);
          break;
        case "CODE128":
          formats.add(BarcodeFormat.CODE_128);
          break;
        case "CODE39":
          formats.add(BarcodeFormat.CODE_39);
          break;
        case "CODE93":
          formats.add(BarcodeFormat.CODE_93);
          break;
      }
    }

    return formats;
  }

  static boolean hasSupportedFormats(String config)
  {
    // True when the config names at least one of the recognized format tokens.
    return !parseFormats(config).isEmpty();
  }

  private String applyPattern(String text)
  {
    // Apply pattern to retrieve valid scan result
    String result = null;
    // A null pattern or template always gives null, so the text counts as not matching.
    if(this.pattern != null)
    {
      Matcher matcher = this.pattern.matcher(text);
      // The whole text must match, not only part of it.
      if(matcher.matches())
      {
        if(this.template != null)
        {
          // The template may use group references. For example, pattern "0*(\d+)" with template
          // "$1" turns "00123" into "123".
          result = matcher.replaceAll(this.template);
        }
      }
    }
    return result;
  }

  private void decodeFrame()
  {
    Result result;
    LuminanceSource source;

    synchronized (this.lock)
    {
      // Runs on the timer thread: it returns at once unless a fresh strip is ready and no decode
      // is in progress.
      if(!this.frameReadyFlag)
        return;
      if(this.decodingFlag)
        return;

      // Set under the same lock as the ready check, so two ticks cannot both start decoding the
      // same strip.
      this.decodingFlag = true;

      // Get source
      source = new PlanarYUVLuminanceSource(this.scanBuffer, this.previewWidth, this.previewHeight, 0, 0, this.previewWidth, this.previewHeight, false);
    }

    // Decode in this thread
    if(this.singleShotDecode)
    {
      try
      {
        BinaryBitmap b = new BinaryBitmap(new HybridBinarizer(source));
        result = this.reader.decodeWithState(b);
      }
      catch(Exception e)
      {
        result = null;
      }
      finally
      {
        // Reset the reader
        this.reader.reset();
      }
    }
    else
    {
      // Each band is decoded on its own, and a failed band is stored as null.
      Result[] results = new Result[4];
      for(int i = 0; i < 4; i++)
      {
        try
        {
          // With previewHeight 100 each band is 25 rows, so the bands start at rows 0, 25, 50 and
          // 75.
          LuminanceSource newSource = source.crop(0, i * (this.previewHeight / 4), this.previewWidth, (this.previewHeight / 4));
          BinaryBitmap b = new BinaryBitmap(new HybridBinarizer(newSource));
          results[i] = this.reader.decodeWithState(b);
        }
        catch(Exception e)
        {
          results[i] = null;
        }
        finally
        {
          // Reset the reader
          this.reader.reset();
        }
      }

      // A result is accepted only when at least two other bands give the same format and text. For
      // example, bands 0, 1 and 2 reading the same code with band 3 failing gives band 0 a count
      // of 2, but only two matching bands give 1 and no result.
      result = null;
      for(int i = 0; i < 4; i++)
      {
        if(results[i] != null)
        {
          BarcodeFormat currentFormat = results[i].getBarcodeFormat();
          String currentText = results[i].getText();
          int matchCount = 0;
          for(int j = 0; j < 4; j++)
          {
            if(j != i && results[j] != null && currentFormat == results[j].getBarcodeFormat() && currentText.equals(results[j].getText()))
            {
              matchCount++;
            }
          }

          // The scan stops at the first band that meets the count.
          if(matchCount >= 2)
          {
            result = results[i];
            break;
          }
        }
      }
    }

    // Finish in ui thread
    final Result decoded = result;
    // Flags are cleared on the UI thread only after the result is handled, so no new strip is
    // copied or decoded before then.
    this.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        // When nothing is found the frame returns to waiting and the next strip can be decoded.
        if(decoded == null)
        {
          scanFrame.setBackgroundResource(R.drawable.scaneframe_waiting);
          // The no-match message is kept visible only while a rejected typed entry is still within
          // its one second.
          if(!invalidEntryPending)
            noMatchView.setVisibility(View.INVISIBLE);
          synchronized (lock)
          {
            frameReadyFlag = false;
            decodingFlag = false;
          }
          return;
        }

        // Make sure we support this barcode format before processing further
        boolean acceptedFormat = ScannerActivity.this.allowedFormats.contains(decoded.getBarcodeFormat());
        // Codes in formats added only for detection fall through to the error display below.
        if(acceptedFormat)
        {
          // Apply pattern to retrieve valid scan result
          String finalResult = applyPattern(decoded.getText());
          // A null result means the text failed the pattern or there is no template, and the error
          // display is shown.
          if(finalResult != null)
          {
            // Check if this is the same barcode we scanned before, to avoid double scans
            if(ScannerActivity.this.lastBarcode != null &&
                    ScannerActivity.this.lastScanTime >= 0 && ScannerActivity.this.lastBarcode.equals(finalResult))
            {
              // Check if we scanned the same thing within the critical time period
              if(SystemClock.elapsedRealtime() - ScannerActivity.this.lastScanTime < 5000)
              {
                // Ignore the repeated scan
                synchronized (lock)
                {
                  // A repeat within 5 seconds is ignored without any feedback, and scanning
                  // continues with the next strip.
                  frameReadyFlag = false;
                  decodingFlag = false;
                }
                return;
              }
            }

            // Give feedback and stop preview
            giveFeedback();
            // Only decodingFlag is cleared here; frameReadyFlag stays set so no new strip is
            // copied, and stopScanning then clears it and finishes the activity.
            scanFrame.setBackgroundResource(R.drawable.scaneframe_scanned);
            noMatchView.setVisibility(View.INVISIBLE);
            synchronized (lock)
            {
              decodingFlag = false;
            }
            ScannerActivity.this.stopScanning(finalResult, false);
            return;
          }
        }

        // Reached for a disallowed format or a pattern mismatch: the frame shows the error state
        // and scanning continues.
        scanFrame.setBackgroundResource(R.drawable.scaneframe_error);
        noMatchView.setVisibility(View.VISIBLE);
        synchronized (lock)
        {
          frameReadyFlag = false;
          decodingFlag = false;
        }
      }
    });
  }

  private void giveFeedback()
  {
    // Play scan sound
    if(this.useSounds && this.soundPool != null && this.soundLoaded)
    {
      // Plays at full volume on both channels, once, at normal speed.
      soundPool.play(beepSoundId, 1, 1, 1, 0, 1.0f);
    }

    // Vibrate to give user feedback if permitted
    if(this.useHaptics)
    {
      Vibrator vibrator = (Vibrator)this.getSystemService(Context.VIBRATOR_SERVICE);
      // Vibrates for 500 ms.
      vibrator.vibrate(500);
    }
  }

  /**
   * Opens and configures the camera in doInBackground and updates the views in onPostExecute on
   * the UI thread; the background result tells whether setup succeeded.
   */
  private class CameraSetupTask extends AsyncTask<Void, Void, Boolean>
  {
    private final Camera.PreviewCallback previewCallback;

    CameraSetupTask(Camera.PreviewCallback previewCallback)
    {
      this.previewCallback = previewCallback;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
      // When the activity was destroyed before the camera was open, onDestroy found nothing to
      // release, so the camera is released here.
      if(ScannerActivity.this.isDestroyed())
      {
        // Release is needed here because the camera may have opened after onDestroy already ran
        // and found none.
        if(ScannerActivity.this.camera != null)
        {
          ScannerActivity.this.cameraOpened = false;
          ScannerActivity.this.camera.release();
          ScannerActivity.this.camera = null;
        }
        return;
      }
      // Success means frameWidth, frameHeight and sizeSwapped are set, so the preview view can be
      // sized to the frame.
      if(result)
      {
        // Determine aspect ratio
        double ratio;
        // The ratio is displayed height over displayed width; when rotated, the frame's width runs
        // down the screen.
        if(ScannerActivity.this.sizeSwapped)
        {
          ratio = (double)ScannerActivity.this.frameWidth / (double)ScannerActivity.this.frameHeight;
        }
        else
        {
          ratio = (double)ScannerActivity.this.frameHeight / (double)ScannerActivity.this.frameWidth;
        }

        ViewGroup.LayoutParams lp = ScannerActivity.this.previewView.getLayoutParams();
        int width = ScannerActivity.this.previewView.getWidth();
        double height = ScannerActivity.this.previewView.getHeight();

        // The view shrinks on one side to keep the frame's shape. For example, with a rotated
        // 1920x1080 frame the ratio is about 1.778; a 1080x1800 view is narrower in ratio, so its
        // width becomes round(1800 / 1.778), which is 1013.
        if(height / (double)width < ratio)
        {
          lp.width = (int)Math.round(height / ratio);
        }
        else
        {
          lp.height = (int)Math.round(width * ratio);
        }
        ScannerActivity.this.previewView.setLayoutParams(lp);
        ScannerActivity.this.previewView.requestLayout();

        // Show/hide views
        ScannerActivity.this.previewView.setVisibility(View.VISIBLE);
        ScannerActivity.this.scanFrame.setBackgroundResource(R.drawable.scaneframe_waiting);
        ScannerActivity.this.controlsView.setVisibility(View.VISIBLE);
        ScannerActivity.this.touchArea.setVisibility(View.VISIBLE);
      }
      else
      {
        // Without a camera the flash button is hidden as well.
        ScannerActivity.this.cameraErrorView.setVisibility(View.VISIBLE);
        ScannerActivity.this.hasFlash = false;
      }

      // Show/hide views
      ScannerActivity.this.bottomBar.setVisibility(ScannerActivity.this.scanOnly ? View.INVISIBLE : View.VISIBLE);
      // The bottom bar hides in scan-only mode, and the flash button shows only if the device has
      // a flash and setup succeeded.
      ScannerActivity.this.flashButton.setVisibility(ScannerActivity.this.hasFlash ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
      // Any exception in setup leads to the catch block, which releases a camera that was opened
      // and returns false.
      boolean initialized = true;
      try
      {
        // Get back facing camera
        int numCameras = Camera.getNumberOfCameras();
        // Searches the cameras in index order and stops at the first back-facing one.
        ScannerActivity.this.cameraId = 0;

        while(ScannerActivity.this.cameraId < numCameras)
        {
          Camera.getCameraInfo(ScannerActivity.this.cameraId, ScannerActivity.this.cameraInfo);
          if(ScannerActivity.this.cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
          {
            break;
          }
          ScannerActivity.this.cameraId++;
        }
        // Reaching numCameras means no back-facing camera exists, including on devices with no
        // camera at all.
        if(ScannerActivity.this.cameraId >= numCameras)
        {
          throw new Exception("Could not find a back facing camera");
        }

        // Acquire the camera
        ScannerActivity.this.camera = Camera.open(ScannerActivity.this.cameraId);
        // Set right after opening so the auto-focus retry and onDestroy see an open camera.
        ScannerActivity.this.cameraOpened = true;

        // Set properties on camera
        Camera.Parameters parameters = ScannerActivity.this.camera.getParameters();

        // Determine preview size
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        // Null sizes end setup as a failure instead of failing later in the loop.
        if(sizes == null)
        {
          throw new IOException("No preview sizes reported");
        }
        // Determine orientation and display rotation in degrees
        int degrees = 0;
        // Rotations not listed, such as ROTATION_0, leave degrees at 0.
        switch(getWindowManager().getDefaultDisplay().getRotation())
        {
          case Surface.ROTATION_90:
            degrees = 90;
            break;
          case Surface.ROTATION_180:
            degrees = 180;
            break;
          case Surface.ROTATION_270:
            degrees = 270;
            break;
        }

        // Inverse rotation with offset to account for orientation
        ScannerActivity.this.displayRotation = (ScannerActivity.this.cameraInfo.orientation - degrees + 360) % 360;
        // For example, sensor orientation 90 with display rotation 0 gives 90 and a swapped size;
        // with display rotation 90 it gives 0.
        ScannerActivity.this.camera.setDisplayOrientation(ScannerActivity.this.displayRotation);

        // Swap the coordinates based on display rotation
        ScannerActivity.this.sizeSwapped = ScannerActivity.this.displayRotation % 180 != 0;

        // Calculate best size
        int width = -1;
        int height = -1;
        // Sizes are compared in screen coordinates, largest width first and then largest height.
        // For example, with 1920x1080 and 1280x720 rotated, widths 1080 and 720 are compared, so
        // 1080x1920 is chosen and set back as 1920x1080.
        for(Camera.Size s : sizes)
        {
          // Make sure we pick the biggest frame
          int sizeWidth = sizeSwapped ? s.height : s.width;
          int sizeHeight = sizeSwapped ? s.width : s.height;
          if(sizeWidth > width || (sizeWidth == width && sizeHeight > height))
          {
            width = sizeWidth;
            height = sizeHeight;
          }
        }
        // The chosen size is in screen coordinates, so it is swapped back to camera coordinates
        // when rotated.
        if(ScannerActivity.this.sizeSwapped)
        {
          parameters.setPreviewSize(height, width);
        }
        else
        {
          parameters.setPreviewSize(width, height);
        }
        ScannerActivity.this.camera.setParameters(parameters);

        // Query parameters to get actual values set
        parameters = ScannerActivity.this.camera.getParameters();
        // The values are read back because the camera may not use exactly the size requested.
        ScannerActivity.this.frameWidth = parameters.getPreviewSize().width;
        ScannerActivity.this.frameHeight = parameters.getPreviewSize().height;

        // Scan region is a strip of 100 rows across the frame
        ScannerActivity.this.previewHeight = 100;
        // The strip spans the full width seen on screen, which is the frame height when rotated.
        ScannerActivity.this.previewWidth = ScannerActivity.this.sizeSwapped ? ScannerActivity.this.frameHeight : ScannerActivity.this.frameWidth;

        // Create buffers
        ScannerActivity.this.scanBuffer = new byte[ScannerActivity.this.previewWidth * ScannerActivity.this.previewHeight];
        // Flags are reset so the first frame after the preview starts gets copied.
        ScannerActivity.this.frameReadyFlag = false;
        ScannerActivity.this.decodingFlag = false;

        // Figure out valid focus mode for this camera
        List<String> availFocusModes = parameters.getSupportedFocusModes();

        // With the preference off, a continuous mode is tried first, picture mode before video
        // mode.
        String focusMode = null;
        if(!ScannerActivity.this.focusAssist)
        {
          if(availFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
          {
            focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
          }
          else if(availFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
          {
            focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
          }
        }

        // If we found continuous focus mode then we will use it. Otherwise we
        // will try and assist focus
        if(focusMode == null)
        {
          // Without a continuous mode, macro is preferred over auto, and focusAssist is set so
          // startPreview triggers auto-focus itself.
          if(availFocusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO))
          {
            focusMode = Camera.Parameters.FOCUS_MODE_MACRO;
          }
          else if(availFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
          {
            focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
          }
          // This only holds if a mode was found; otherwise the else branch below clears it again.
          ScannerActivity.this.focusAssist = true;
        }

        // Set focus mode if we found one
        if(focusMode != null)
        {
          // A camera without any of these four modes keeps its default focus mode.
          parameters.setFocusMode(focusMode);
        }
        else
        {
          // Just make sure we know that we didn't get a valid focus mode
          // to use for this camera
          ScannerActivity.this.focusAssist = false;
        }
        // Parameters are applied a second time because the focus mode was chosen only after the
        // preview size was read back.
        ScannerActivity.this.camera.setParameters(parameters);

        // Determine buffer size and create callback buffer
        int bufferSize = ((parameters.getPreviewSize().width * parameters.getPreviewSize().height) * ImageFormat.getBitsPerPixel(parameters.getPreviewFormat())) / 8;
        // For example, 1920x1080 at 12 bits per pixel needs 3110400 bytes.
        ScannerActivity.this.callbackBuffer = new byte[bufferSize];
      }
      catch(Exception e)
      {
        // cameraOpened is cleared before release so an auto-focus retry cannot use the released
        // camera.
        if(ScannerActivity.this.camera != null)
        {
          ScannerActivity.this.cameraOpened = false;
          ScannerActivity.this.camera.release();
          ScannerActivity.this.camera = null;
        }

        // False makes onPostExecute show the camera error view.
        initialized = false;
      }
      return initialized;
    }
  }
}
