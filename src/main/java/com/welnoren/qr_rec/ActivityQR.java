package com.welnoren.qr_rec;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.Image;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import boofcv.abst.fiducial.QrCodeDetector;
import boofcv.alg.color.ColorFormat;
import boofcv.alg.fiducial.qrcode.QrCode;
import boofcv.android.ConvertCameraImage;
import boofcv.concurrency.BWorkArrays;
import boofcv.concurrency.BoofConcurrency;
import boofcv.factory.fiducial.ConfigQrCode;
import boofcv.factory.fiducial.FactoryFiducial;
import boofcv.struct.image.GrayU8;
import boofcv.struct.image.ImageBase;
import boofcv.struct.image.ImageType;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Activity for displaying the view finder for QR Code scanning to users.
 * It also
 * 1.: checks for Camera permissions and finishes if it does not have them.
 * 2.: handles the communication of the QR Codes info back to the MainActivity to trigger login
 */
public class ActivityQR extends SimpleCamera2AppCompatActivity {

    // for logging from this class we need a tag
    private static final String TAG = "QR_ACTIVITY";

    // a time delay between the receipt of a QR code and initiating login
    public static final int QR_CODE_DELAY_MILLIS = 10;

    // determine the number of cores available for our thread pool
    private static final int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();

    // keys for properties of the result intent sent back from this activity
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_USERNAME = "username";
    private static final String EXTRA_ORGANIZATION = "organization";

    // the thread pool for handling asynchronous CPU bound work related to QR code analysis
    protected DiscardingExecutor executor = new DiscardingExecutor(
            NUMBER_OF_CORES,
            Integer.max(2, NUMBER_OF_CORES), // it's 2 tasks minimum, or more if we have more cores
            100, TimeUnit.MILLISECONDS // keep-alive time for idle threads
    );

    // a queue keeping our images used by BoofCV algorithms
    private GeneratingQueue<ImageBase> images = new GeneratingQueue<>(() -> ImageType.single(GrayU8.class).createImage(1, 1));

    // memory used for camera image format conversion work
    private final BWorkArrays conversionMemory = new BWorkArrays();

    // a queue keeping our instances of QR code detectors
    private GeneratingQueue<QrCodeDetector<GrayU8>> detectors = new GeneratingQueue<>(
            () -> FactoryFiducial.qrcode(ConfigQrCode.fast(), GrayU8.class)
        );

    // to ensure that exit with a scanned QR code happens only once,
    // we have a lock for protecting quit operation from concurrent initiation
    private final Semaphore exitPermission = new Semaphore(1);

    // reference to the camera preview
    protected TextureView textureView;

    // button for switching to manual connection dialog
    private Button manualConnectionButton;

    // parent of our camera frame
    private CardView cameraPreviewParent;

    /**
     * startCameraTexture comes last, after setContentView and every findViewById, so the view
     * fields are already set when it runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // force-enabling BoofCV multi-threading
        BoofConcurrency.USE_CONCURRENT = true;

        // The layout must be set before any findViewById below, otherwise those lookups return
        // null.
        setContentView(R.layout.activity_qr);
        setSupportActionBar(findViewById(R.id.toolbar_layout));

        // configure action bar for returning when pressing the upper left arrow
        ActionBar actionBar = getSupportActionBar();
        // allow for returning back when upper left app icon is tapped
        actionBar.setHomeButtonEnabled(true);
        // display back arrow when upper left app icon is tapped to guide user who clicked the toolbar
        actionBar.setDisplayHomeAsUpEnabled(true);
        // set title for action bar
        actionBar.setTitle(R.string.activity_qr_title);

        // obtain reference to button initiating manual connection
        manualConnectionButton = findViewById(R.id.manual_connection_trigger);

        // get camera preview texture handle from xml
        textureView = findViewById(R.id.camera_frame);

        // get parent of the camera preview
        cameraPreviewParent = findViewById(R.id.camera_preview_parent);

        startCameraTexture(textureView);
    }

    /**
     * method that adds a button click listener
     * for returning user back to manual
     * connection page
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The listener is set again each time the activity comes back to the foreground, replacing
        // the previous one.
        manualConnectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();

                // set empty values for all fields --> prompt a manual login dialog
                data.putExtra(EXTRA_URL, "");
                data.putExtra(EXTRA_USERNAME, "");
                data.putExtra(EXTRA_ORGANIZATION, "");

                // The caller tells this outcome apart by the action_manual_capture result code
                // together with the empty extras.
                setResult(R.id.action_manual_capture, data);
                finish();
            }
        });

    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // After setting the result and calling finish(), the key still goes on to super, so the
        // default back handling runs as well.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back button pressed, return to main activity to go back
            Intent intent = new Intent();
            setResult(R.id.action_back_pressed, intent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    // this handles back press from toolbar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // user pressed main activity icon
            // it is acting as a navigate back icon
            // therefore, we just go back as we would with back button
            Intent intent = new Intent();
            setResult(R.id.action_back_pressed, intent);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // get display size could be useful in choosing the best resolution for processing
    public Size getDisplaySize() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The returned Size holds the display height as its width and the display width as its
        // height, e.g. 2400x1080 on a 1080x2400 portrait display; selectResolution reads maxWidth
        // and maxHeight in this order.
        return new Size(metrics.heightPixels, metrics.widthPixels);
    }

    @Override
    protected Size selectResolution(int width, int height, Size[] availableResolutions) {
        // Camera height/width is compared with the view's width/height: a 1080x1920 view gives
        // 0.5625, and a 1920x1080 camera size gives 1080/1920 = 0.5625, which matches within 0.1.
        Function<Size, Double> ratioCalculator = (size) -> ((double) size.getHeight())/size.getWidth();
        // Orders sizes by pixel count, so max() picks the largest area, e.g. 1920x1080 = 2,073,600
        // beats 1280x960 = 1,228,800.
        Comparator<Size> sizeComparator = (size1, size0) -> (size1.getHeight() * size1.getWidth() - size0.getHeight() * size0.getWidth());
        double screenRatio = ((double) width)/height;
        Predicate<Size> ratioMatches = (size) -> StrictMath.abs(ratioCalculator.apply(size) - screenRatio) < 0.1;

        Size displaySize = getDisplaySize();
        // at least want to match HD size, but if display is larger, want to match that
        int maxWidth = Integer.max(displaySize.getWidth(), 1920);
        int maxHeight = Integer.max(displaySize.getHeight(), 1080);
        Predicate<Size> matchesScreen = (size) -> (size.getWidth() <= maxWidth && size.getHeight() <= maxHeight);

        // Both sides must be at least 700, so 1280x720 passes and 640x480 does not.
        int absoluteMinResolution = 700; // minimum accepted width and height
        Predicate<Size> fitsMinPossibleSize = (size) -> size.getWidth() >= absoluteMinResolution && size.getHeight() >= absoluteMinResolution;
        Predicate<Size> matchCondition = matchesScreen.and(fitsMinPossibleSize);

        // try to find an image that matches the screen ratio first
        Optional<Size> nice = Arrays.stream(availableResolutions).filter(matchCondition.and(ratioMatches)).max(sizeComparator);
        // A ratio match wins even when a non-matching size has more pixels.
        if(nice.isPresent()) {
            return nice.get();
        }

        // try to find any match
        Optional<Size> okay = Arrays.stream(availableResolutions).filter(matchCondition).max(sizeComparator);
        // If no size fits between the 700 minimum and the limits, get() throws
        // NoSuchElementException.
        return okay.get();
    }

    @Override
    protected void processFrame(Image image) {
        // The conversion runs in the supplier, on the calling thread and only when a permit is
        // free; without a permit the frame is skipped unconverted, and the pool task only sees the
        // converted copy.
        executor.execute(
                () -> {
                    ImageBase boofImg = acquireImage();
                    ConvertCameraImage.imageToBoof(image, ColorFormat.RGB, boofImg, conversionMemory);
                    return boofImg;
                },
                (boofImg) -> {
                    processImage(boofImg);
                    // The image goes back to the pool here, also when processImage returned early.
                    releaseImage(boofImg);
                }
        );
    }

    @Override
    protected void openCamera(int width, int height) {
        // double check camera permission
        if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Returning keeps super.openCamera from running without the permission.
            finish();
            return;
        }

        super.openCamera(width, height);
    }

    @Override
    protected boolean closeCamera() {
        return super.closeCamera();
    }

    void sendLoginDataAndExit(QrCodeData qrCodeData) {
        // stop any more QR codes coming in
        executor.shutdown();

        // trigger the login
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> {
                    Intent data = new Intent();

                    data.putExtra(EXTRA_URL, qrCodeData.getServerWebAddress());
                    data.putExtra(EXTRA_USERNAME, qrCodeData.getUsername());
                    data.putExtra(EXTRA_ORGANIZATION, qrCodeData.getOrganizationName());

                    setResult(R.id.action_qrcode_login_scanned, data);
                    this.finish();
                },
                QR_CODE_DELAY_MILLIS
        );
    }

    void processImage( ImageBase boofImg) {
        // the QR code detector needs only gray scale image
        // analyze the image that we received
        QrCodeDetector<GrayU8> detector = detectors.remove();
        // The cast holds because the images queue only generates GrayU8.
        detector.process((GrayU8) boofImg);

        List<QrCode> detectedQrCodes = detector.getDetections();

        // if we have at least one QR code, then it is fine
        // we will use the first from the list as there should be only one
        if(detectedQrCodes.size() > 0) {
            // Only the first detection is used; further codes in the same frame are ignored.
            String text = detectedQrCodes.get(0).message;
            Log.d(TAG, "decoded QR code: \"" + text + "\" on thread " + Thread.currentThread().getName());
            try {
                QrCodeData qrCodeData = new QrCodeData(text);
                if (!qrCodeData.isValid()) {
                    displayOnScreenPopUpMessage(getString(R.string.qr_scan_error));
                    // This return and the ones below skip detectors.add at the end, so this
                    // detector is not reused and a later remove() creates a new one.
                    return;
                }

                if (qrCodeData.isIdentityServiceLogin()) {
                    displayOnScreenPopUpMessage(getString(R.string.ids_login_error));
                    return;
                }

                // The permit is never released, so only the first valid code from any thread
                // starts the exit; later ones do nothing here.
                if (exitPermission.tryAcquire()) {
                    sendLoginDataAndExit(qrCodeData);
                }
            }
            catch (Throwable t) {
                // Any exception or error from parsing or checking the text lands here and shows
                // the scan error instead of ending the task with it.
                displayOnScreenPopUpMessage(getString(R.string.qr_scan_error));
                return;
            }
        }

        // putting back a detector so that it could be reused again when needed
        detectors.add(detector);
    }

    private void displayOnScreenPopUpMessage(String message) {
        // Called from pool threads; the pop-up touches views, so it runs on the UI thread.
        runOnUiThread(() -> {
            OnScreenPopUp.getInstance().show(message, cameraPreviewParent);
        });
    }

    ImageBase acquireImage() {
        return images.remove();
    }

    void releaseImage(ImageBase imageBase) {
        images.add(imageBase);
    }
}
