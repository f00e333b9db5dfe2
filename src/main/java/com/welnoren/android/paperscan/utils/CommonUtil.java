package com.welnoren.android.paperscan.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Debug;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Display;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.InputMismatchException;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.TimeZone;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class CommonUtil {

    private static final String[] testedDeviceModels = new String[]{
        "sch-i545",
        "gt-i9505",
        "gt-i9195",
        "nexus 4",
        "nexus 5",
        "nexus 7",
        "xt1032",
        "xt1036",
        "sgp311",
        "gt-i9295",
        "sm-g900f",
        "6030d",
        "d5803",
        "sm-t530nu",
        "sm-t700"
    };

    // This is a List, mapping all the devices where the QuickScan successfully scans the document and
    // crops it. The names are a concatenation of the device manufacturer and the product name, everything
    // in lower case, with a space in between.
    private static final List<String> scanSuccessfulDevices = new ArrayList<>(Arrays.asList(
            "samsung gt-i9505",
            "samsung gt-i9195",
            "samsung sm-n9005",
            "samsung sm-g925f",
            "lge nexus 5",
            "sony d5803",
            "htc one_m8",
            "sony d6503",
            "lge lg-d802",
            "motorola xt1068",
            "samsung gt-i9506",
            "samsung sm-g920f",
            "lge lg-d855",
            "sony d6603",
            "samsung sm-g901f",
            "htc one",
            "samsung sm-n910f",
            "lge nexus 4",
            "samsung gt-i9515",
            "samsung sch-i545",
            "sony d5503",
            "samsung sm-p605",
            "htc one mini",
            "samsung sm-n915fy",
            "samsung sm-g850f",
            "oneplus a0001",
            "samsung gt-i9295",
            "motorola xt1032",
            "samsung sm-j320v",
            "samsung sm-g930f",
            "motorola moto g (4)",
            "motorola xt1585",
            "lge lg-h443",
            "samsung sm-g935f",
            "samsung sm-n920c",
            "samsung sm-g7102",
            "sony d2303",
            "samsung sm-g920v",
            "samsung sm-g930v",
            "samsung sm-a300fu",
            "google pixel xl",
            "htc 0pja2",
            "samsung sm-n920l",
            "oppo a37f",
            "samsung sm-a500fu",
            "huawei nexus 6p",
            "motorola xt1254",
            "lge lg-h340n",
            "samsung sm-g935v",
            "samsung sm-a510f",
            "asus_z00ld",
            "huawei plk-l01",
            "samsung-sm-g920a"));


    /**
     * Logs total PSS in MB. getTotalPss() reports KB, so 153600 KB prints as "150,00 MB"; the
     * German locale gives a decimal comma. The output goes through the app's Log facade, not
     * android.util.Log.
     */
    public static void printMemoryUsage(final String tag, final String message) {
        Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memoryInfo);
        Locale locale = Locale.GERMANY;
        String memoryUsage = String.format(locale, "Memory: Pss=%.2f MB", memoryInfo.getTotalPss() / 1024.0);

        com.welnoren.android.paperscan.utils.Log.i(tag, message + memoryUsage);
    }


    /**
     * Scales to fit inside maxWidth x maxHeight and keeps the aspect ratio, enlarging too if the
     * bitmap is smaller. Example: 4000x3000 into 1000x1000 gives scale 0.25, so 1000x750. The int
     * cast truncates fractions.
     */
    public static Bitmap scaleBitmap(Bitmap bm, int maxWidth, int maxHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();

        // Determine how much to scale: the dimension requiring less scaling is
        // closer to the its side. This way the image always stays inside your
        // bounding box AND either x/y axis touches it.
        float xScale = ((float) maxWidth) / width;
        float yScale = ((float) maxHeight) / height;
        float scale = Math.min(xScale, yScale);

        return Bitmap.createScaledBitmap(bm, (int) (width * scale), (int) (height * scale), true);
    }

    /**
     * Returns {width, height} fitted to the bounds with the drawable's intrinsic aspect ratio.
     * Returns null for a null drawable, non-positive bounds, or no intrinsic size (-1).
     */
    public static int[] getMaxSize(Drawable d, int boundWidth, int boundHeight) {

        int vwidth = -1;
        int vheight = -1;

        if (d != null) {
            vwidth = d.getIntrinsicWidth();
            vheight = d.getIntrinsicHeight();
        }

        if (d != null && boundWidth > 0 && boundHeight > 0 && vwidth > 0 && vheight > 0) {
            float xratio = (float) boundWidth / vwidth;
            float yratio = (float) boundHeight / vheight;
            // The smaller ratio wins. Example: bounds 1000x1000 and intrinsic 400x200 give ratios
            // 2.5 and 5, so height becomes 500 and the result is {1000, 500}.
            if (xratio > yratio) {
                boundWidth = (int) (vwidth * yratio);
            } else {
                boundHeight = (int) (vheight * xratio);
            }

            return new int[]{boundWidth, boundHeight};
        }

        return null;
    }

    /**
     * These are non-static inner classes, so creating one needs an enclosing CommonUtil instance.
     */
    public class CGSizeInt {
        public int width;
        public int height;
    }

    public class CGSize {
        public float width;
        public float height;
    }

    /**
     * Uses the physical horizontal xdpi, not the logical density, against the 160 dpi baseline.
     * Example: xdpi 320 turns 10 dp into 20 px. pxToDp is the inverse, and both round.
     */
    public static int dpToPx(final Context context, final int dp) {
        return Math.round(dp * (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    public static int pxToDp(final Context context, final int px) {
        return Math.round(px / (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    public static void withEndActionAPISwitch(ViewPropertyAnimator animator, Runnable endAction) {
        animator.withEndAction(endAction);
    }

    /**
     * Simple class that allows setting an endAction like {@link android.view.ViewPropertyAnimator#withEndAction(Runnable)}
     * does, by running it when the animation ends.
     */
    private static class EndActionListener extends AnimatorListenerAdapter {
        final Runnable endAction;

        /**
         * Holds the runnable that runs once the animation ends.
         */
        EndActionListener(Runnable runnable) {
            super();
            endAction = runnable;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Runs on the thread that delivers the animator callbacks.
            endAction.run();
        }
    }

    /**
     * Avoids repeating the manufacturer when the model already starts with it, e.g.
     * "samsung-sm-g920a" stays as is. The result matches the entries of scanSuccessfulDevices.
     */
    public static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        String model = Build.MODEL.toLowerCase();
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    /**
     * True for any device not in scanSuccessfulDevices. The match is exact and case-sensitive, so
     * pass getDeviceModel().
     */
    public static boolean deviceToLog(final String deviceModel) {
        return !scanSuccessfulDevices.contains(deviceModel);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
            = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo() returns null when there is no default network, which counts as
        // unavailable.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * @param context The current activity.
     * @return The {@link Size} of this activity's display. (Swapped coordinates: width holds the
     * display height and height holds the display width.)
     */
    public static Size getDisplaySize(Context context) {
        DisplayMetrics m = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(m);

        return new Size(m.heightPixels, m.widthPixels);
    }

    /**
     * Selects the largest image size that keeps the provided aspect ratio and max size.
     *
     * @param desiredAspectRatio The aspect ratio of the scanned document
     * @param maxSize            the maximal dimension (width and height) of the image.
     * @param choices            list of valid image sizes.
     * @return The optimal sized image.
     */
    public static Size getCapturedImageSize(final double desiredAspectRatio, final int maxSize, final Size[] choices) {
        // The ratio is width/height. The comparator orders by pixel count, so max() picks the
        // largest area.
        final Function<Size, Double> getAspectRatio = (size) -> (double) size.getWidth() / size.getHeight();
        Comparator<Size> sizeComparator = (lhs, rhs) -> lhs.getHeight() * lhs.getWidth() - rhs.getHeight() * rhs.getWidth();

        // Only sizes whose longer side is at most maxSize qualify. The aspect tolerance starts at
        // 0.01.
        return chooseResolution(sizeComparator, size -> Integer.max(size.getWidth(), size.getHeight()) <= maxSize, (size, allowed) -> StrictMath.abs(getAspectRatio.apply(size) - desiredAspectRatio) < allowed, choices, 0.01);
    }

    /**
     * This resolution has a tolerance value, because it is hard to find the exact resolution,
     * the highest available resolution chooses minimal and maximal size to avoid too large images and too small images like thumbnails.
     *
     * @param comparator    defines the order of the suitable {@link Size}
     * @param maxSize       filters out sizes that do not fit the size limits
     * @param aspectMatcher checks if the given size matches the aspect ration
     * @param sizes         array of available {@link Size}
     * @param allowed       tolerance for the accuracy of the aspect ratio.
     * @return The highest `Size` that matches sizeType while staying the `desiredAspectRatio`
     */
    private static Size chooseResolution(Comparator<Size> comparator, Predicate<Size> maxSize, BiPredicate<Size, Double> aspectMatcher, Size[] sizes, double allowed) {
        // The size filter runs first, so an empty array or no fitting size throws here rather than
        // looping below.
        List<Size> collect = Arrays.stream(sizes).filter(maxSize).collect(Collectors.toList());
        if (collect.isEmpty())
            throw new InputMismatchException("none of the passed sizes fits the specified criteria");
        Optional<Size> optionalSize = collect.stream().filter(size -> aspectMatcher.test(size, allowed))
            .max(comparator);
        // At least one size fits, so the tolerance doubles each pass (0.02, 0.04, 0.08, ...) until
        // one matches the aspect ratio.
        int factor = 1;
        while (!optionalSize.isPresent()) {
            // increase the tolerance when we cant find a size
            final double allowedModifier = allowed * (factor *= 2);
            optionalSize = collect.stream().filter(size -> aspectMatcher.test(size, allowedModifier)).max(comparator);
        }
        return optionalSize.get();
    }

    /**
     * Selects the largest preview size that keeps the aspect ratio of the displayPort and fits the size limits.
     *
     * @param displayPort   The display size of a port
     * @param previewSizes  list of valid preview sizes.
     * @return The optimal preview sized image.
     */
    public static Size getPreviewSize(final Size displayPort, final Size[] previewSizes) {
        // Set port heightSize > widthSize that we check always port right aspect ratio
        final Function<Size, Double> getAspectRatio = (size) -> (double) size.getHeight() / size.getWidth();
        // Each side limit is the larger of the display side and 1920x1080. Example: a 2560x1440
        // port allows up to 2560x1440. Both sides must also be at least 700, which excludes
        // thumbnails.
        Size maxDisplayPort = new Size(1920, 1080);
        Comparator<Size> sizeComparator = ( lhs, rhs) -> {
            // Compare by pixel count
            return lhs.getHeight() * lhs.getWidth() - rhs.getHeight() * rhs.getWidth();
        };
        // The ratio is height/width, unlike getCapturedImageSize, so displayPort and previewSizes
        // are compared in this orientation.
        final double desiredAspectRatio = getAspectRatio.apply(displayPort);
        final BiPredicate<Size, Double> aspectMatcher = (size, allowed) -> StrictMath.abs(getAspectRatio.apply(size) - desiredAspectRatio) < allowed;

        return chooseResolution(sizeComparator,
            size -> size.getWidth() <= Integer.max(displayPort.getWidth(), maxDisplayPort.getWidth())
                && size.getHeight() <= Integer.max(displayPort.getHeight(), maxDisplayPort.getHeight())
                && size.getWidth() >= 700 && size.getHeight() >= 700
            , aspectMatcher, previewSizes, 0.01);
    }

    /**
     * Exact match against one fully qualified class name, not a package prefix.
     */
    public static boolean isWelnoRenPackage(String packageName) {
        List<String> welnoRenPackages = Arrays.asList(
            "com.welnoren.android.paperscan.activities.ActivityWelnoRenQuickUpload"
        );
        return welnoRenPackages.contains(packageName);
    }

    public static byte[] compressImageContents(ImageView imageView) {

        // The cast throws ClassCastException unless the view currently holds a BitmapDrawable.
        BitmapDrawable bitmapDrawable = (BitmapDrawable) imageView.getDrawable();

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        int outputQuality = 50;
        // Encodes as WEBP at quality 50.
        bitmapDrawable.getBitmap().compress(Bitmap.CompressFormat.WEBP, outputQuality, stream);

        return stream.toByteArray();
    }

    public static Bitmap decompressImage(byte[] bitmapContent) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 2 halves each side, e.g. 4000x3000 decodes to 2000x1500, a quarter of
        // the pixels.
        options.inSampleSize = 2;
        return BitmapFactory.decodeByteArray(bitmapContent, 0, bitmapContent.length, options);
    }

    /**
     * Returns a new instance per call because SimpleDateFormat is not thread-safe. 'Z' is a
     * literal, so the UTC zone below is what makes it correct.
     */
    public static SimpleDateFormat getDateFormat() {
        // example: "2017-02-07T11:55:19.071Z"
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf;
    }

}
