package com.welnoren.android.paperscan.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.welnoren.android.paperscan.DataModel;
import com.welnoren.android.paperscan.ImageLoaderListener;
import com.welnoren.android.paperscan.ImageManager;
import com.welnoren.android.paperscan.R;
import com.welnoren.android.paperscan.application.PaperScanApplication;
import com.welnoren.android.paperscan.backend.ElaborationManager;
import com.welnoren.android.paperscan.databinding.ActivityImageCropBinding;
import com.welnoren.android.paperscan.model.Page;
import com.welnoren.android.paperscan.utils.Constants;
import com.welnoren.android.paperscan.utils.ErrorLogger;
import com.welnoren.android.paperscan.utils.PaperScanLifecycleLogger;

import java.io.File;

/**
 * Shows a page's original image with its corners (extras imageUri, documentPosition,
 * pagePosition); the corners and sides are dragged, and save crops the page again with them. After
 * a manual capture (extra manualCapture) the scanner forwards this screen's result to its caller.
 */
public class ActivityImageCrop extends AppCompatActivity implements ImageLoaderListener,
        ElaborationManager.OnElaborationListener, ErrorLogger.PaperScanActivity {

    /** Bottom-left, bottom-right, top-right, top-left: the whole image. */
    private static final float[] FULL_FRAME = {0, 1, 1, 1, 1, 0, 0, 0};

    private ActivityImageCropBinding binding;
    private String imageUri;
    private int documentPosition;
    private int pagePosition;
    private boolean manualCapture;
    /** ImageManager holds the view holder weakly: the screen keeps it until the picture is shown. */
    private ImageManager.ViewHolder viewHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getLifecycle().addObserver(new PaperScanLifecycleLogger(this));
        super.onCreate(savedInstanceState);
        binding = ActivityImageCropBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.toolbar.getRoot());
        getSupportActionBar().setTitle(R.string.action_crop);

        imageUri = getIntent().getStringExtra("imageUri");
        documentPosition = getIntent().getIntExtra("documentPosition", 0);
        pagePosition = getIntent().getIntExtra("pagePosition", 0);
        manualCapture = getIntent().getBooleanExtra("manualCapture", false);

        DataModel dataModel = DataModel.Companion.getInstance(getBaseContext(), ((PaperScanApplication) getApplication()).getScope());
        Page page = dataModel.getDocuments().get(documentPosition).getPage(pagePosition);
        binding.cropImageLayout.setCoordinates(page.getCorners() != null ? page.getCorners() : FULL_FRAME);

        viewHolder = new ImageManager.ViewHolder();
        viewHolder.imageView_picture = binding.cropImageLayout.getImageView();
        ImageManager.getInstance().loadBitmap(getBaseContext(), this, picturePath(), viewHolder, Constants.FileType.ORIGINAL);
    }

    private String picturePath() {
        return new File(Constants.getStoragePicturePath(getApplicationContext()), imageUri).getAbsolutePath();
    }

    @Override
    public void onImageLoaded(Context context, String imageUrl, ImageManager.ViewHolder holder, Bitmap bitmap, boolean isFull) {
        binding.cropImageLayout.setImageBitmap(bitmap);
        // Save reads the corners against the picture's frame, so it acts once the picture is shown.
        binding.textviewSave.setOnClickListener(v -> save());
    }

    private void save() {
        // Reading the coordinates disables the overlay, so a second tap does not crop again.
        if (!binding.cropImageLayout.isOverlayEnabled()) return;
        binding.progressBar.setVisibility(View.VISIBLE);
        float[] coordinates = binding.cropImageLayout.getOverlayCoordinates();
        new ElaborationManager(this, getApplicationContext(), ((PaperScanApplication) getApplication()).getScope(),
                documentPosition, pagePosition).crop(picturePath(), coordinates);
    }

    @Override
    public void onElaborationFinished(boolean elaborationSucceeded, int messageId) {
        binding.progressBar.setVisibility(View.GONE);
        if (!elaborationSucceeded) {
            Toast.makeText(this, getString(messageId), Toast.LENGTH_SHORT).show();
        }
        if (manualCapture) {
            setResult(R.id.action_manual_capture);
        }
        finish();
    }

    @Override
    public ErrorLogger.PaperScanActivityName getName() {
        return ErrorLogger.PaperScanActivityName.CROP;
    }
}
