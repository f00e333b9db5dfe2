/*
 * Loads image files into list-row ImageViews on background AsyncTasks and keeps decoded bitmaps in
 * two memory-bounded LRU caches, one for thumbnails and one for full images. A caller goes through
 * the shared instance and calls loadBitmap or loadBitmapList. Each of these first checks the task
 * already bound to the view, then tries the caches. On a miss it binds an AsyncDrawable that
 * carries the new task, and starts the task. When the task finishes it shows its bitmap only if it
 * is still the task bound to the view, which drops results for recycled rows. The full-image cache
 * exists only after loadBitmapList has run and until resetBitmapCache clears it.
 */
package com.welnoren.android.paperscan;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.widget.ImageView;

import com.welnoren.android.paperscan.activities.logic.ScaledImageView;
import com.welnoren.android.paperscan.utils.CommonUtil;
import com.welnoren.android.paperscan.utils.Constants;

import io.sentry.android.core.SentryLogcatAdapter;

import java.lang.ref.WeakReference;

public class ImageManager implements ImageLoaderListener {
    private static String TAG="ImageManager";
    /**
     * Cache budget in kilobytes, one eighth of the maximum heap; e.g. a 256 MB heap gives 262144
     * KB / 8 = 32768 KB for each cache.
     */
    private int cacheSize=(int)(Runtime.getRuntime().maxMemory() / 1024)/8;
    private BitmapLruCache thumbMemoryCacheList=new BitmapLruCache(cacheSize);
    /**
     * Stays null until loadBitmapList creates it; while null, FULL bitmaps are neither stored nor
     * looked up, so every FULL request decodes from disk.
     */
    private BitmapLruCache fullMemoryCacheList=null;

    private static ImageManager instance=null;

    /**
     * Lazily creates the single shared instance, rechecking inside the class lock so that two
     * threads racing past the first null check build only one.
     */
    public static ImageManager getInstance(){
        if(instance==null) {
            synchronized (ImageManager.class){
                if (instance == null) {
                    instance = new ImageManager();
                }
            }
        }
        return instance;
    }

    private ImageManager(){
    }



    /**
     * Row state passed to tasks and listeners; tasks hold it weakly so a discarded row can be
     * collected.
     */
    public static class ViewHolder {
        public int position;
        public ImageView imageView_picture;
    }


    /**
     * Callers only test for SAMETASK; every other state lets a new load start.
     */
    private enum CancelTaskState{
        NOTASK,
        CANCELLEDTASK,
        SAMETASK,
        IMPROVEMENTTASK
    }

    /**
     * Placeholder drawable that shows an interim bitmap, possibly null, while linking the view to
     * its loading task, so later calls can find or cancel that task through the view.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }


    /**
     * Shows the image of the given FileType: from memory if cached, otherwise through a background
     * task that reports to listener on completion; any exception is logged and swallowed.
     */
    public void loadBitmap(Context context,ImageLoaderListener listener,String fullPath, ViewHolder viewHolder,Constants.FileType cache) {
        try {
            // SAMETASK means a task for this exact file is already bound to the view, so nothing
            // new is started.
            if (cancelPotentialWork(fullPath,cache, viewHolder.imageView_picture)!=CancelTaskState.SAMETASK) {
                Bitmap bitmap=getBitmapFromMemCache(fullPath+cache.getSuffix(),cache);//Check if we have it in memory
                if(bitmap!=null){
                    // Cached FULL bitmaps are scaled to the whole list view size when shown inside
                    // a ScaledImageView that has a list view; otherwise they are shown unscaled.
                    if(cache.equals(Constants.FileType.FULL) && viewHolder.imageView_picture instanceof ScaledImageView && ((ScaledImageView)viewHolder.imageView_picture).getListView()!=null) {
                        int screenWidth = ((ScaledImageView) viewHolder.imageView_picture).getListView().getWidth();
                        int screenHeight = ((ScaledImageView) viewHolder.imageView_picture).getListView().getHeight();
                        viewHolder.imageView_picture.setImageBitmap(CommonUtil.scaleBitmap(bitmap,screenWidth, screenHeight));
                    }else{
                        viewHolder.imageView_picture.setImageBitmap(bitmap);
                    }
                    // isFull is false here because the bitmap came from memory rather than a
                    // finished task.
                    if(listener!=null) {
                        listener.onImageLoaded(context, fullPath, viewHolder, bitmap, false);
                    }
                }else{
                    // For a FULL miss, a cached thumbnail, if any, is used as the placeholder so
                    // the row shows something while the full image decodes.
                    if(cache== Constants.FileType.FULL){
                        bitmap = getBitmapFromMemCache(fullPath+ Constants.FileType.THUMBNAIL.getSuffix(), Constants.FileType.THUMBNAIL);
                    }
                    BitmapWorkerTask task = new BitmapWorkerTask(context, listener, viewHolder,cache, fullPath);
                    // Binding the drawable before execute makes this task the one onPostExecute
                    // checks against; a previous task left running, as after IMPROVEMENTTASK, then
                    // has its result dropped.
                    AsyncDrawable asyncDrawable = new AsyncDrawable(context.getResources(), bitmap, task);
                    viewHolder.imageView_picture.setImageDrawable(asyncDrawable);
                    task.execute();
                }
            }
        }catch (Exception e){
            SentryLogcatAdapter.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Shows the full image for a row, stepping up from the thumbnail when the full one is not
     * cached yet.
     */
    public void loadBitmapList(Context context,String fullPath, ViewHolder viewHolder) {
        try {
            // Creating the full cache here is what turns on FULL caching for the whole instance.
            if(fullMemoryCacheList==null){
                fullMemoryCacheList=new BitmapLruCache(cacheSize);
            }
            if (cancelPotentialWork(fullPath,Constants.FileType.THUMBNAIL, viewHolder.imageView_picture)!=CancelTaskState.SAMETASK) {
                Bitmap bitmap=getBitmapFromMemCache(fullPath+Constants.FileType.FULL.getSuffix(),Constants.FileType.FULL);//Check if we have it in memory
                if(bitmap!=null){
                    if(viewHolder.imageView_picture instanceof ScaledImageView && ((ScaledImageView)viewHolder.imageView_picture).getListView()!=null) {
                        int screenWidth = ((ScaledImageView) viewHolder.imageView_picture).getListView().getWidth();
                        int screenHeight = ((ScaledImageView) viewHolder.imageView_picture).getListView().getHeight();
                        viewHolder.imageView_picture.setImageBitmap(CommonUtil.scaleBitmap(bitmap,screenWidth, screenHeight));
                    }else{
                        viewHolder.imageView_picture.setImageBitmap(bitmap);
                    }
                }else{
                    // With a cached thumbnail, it is shown at once and a FULL task starts with no
                    // listener, so nothing further is chained.
                    bitmap = getBitmapFromMemCache(fullPath+ Constants.FileType.THUMBNAIL.getSuffix(), Constants.FileType.THUMBNAIL);
                    if(bitmap!=null){
                        viewHolder.imageView_picture.setImageBitmap(bitmap);
                        BitmapWorkerTask task = new BitmapWorkerTask(context, null, viewHolder, Constants.FileType.FULL, fullPath);
                        AsyncDrawable asyncDrawable = new AsyncDrawable(context.getResources(), bitmap, task);
                        viewHolder.imageView_picture.setImageDrawable(asyncDrawable);
                        task.execute();
                    }else {
                        // Passing this as listener makes the finished thumbnail trigger
                        // onImageLoaded, which then starts the FULL load: thumbnail first, full
                        // image second.
                        BitmapWorkerTask task = new BitmapWorkerTask(context, this, viewHolder, Constants.FileType.THUMBNAIL, fullPath);
                        AsyncDrawable asyncDrawable = new AsyncDrawable(context.getResources(), bitmap, task);
                        viewHolder.imageView_picture.setImageDrawable(asyncDrawable);
                        task.execute();
                    }
                }
            }
        }catch (Exception e){
            SentryLogcatAdapter.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Compares the task bound to imageView with the requested path plus suffix; the result tells
     * the caller whether a load is already under way.
     */
    private static CancelTaskState cancelPotentialWork(String fullPath, Constants.FileType cache,ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null) {
            final String bitmapFullPath = bitmapWorkerTask.fullPath;
            // A running task for the other of THUMBNAIL/FULL is not cancelled, because its result
            // can still fill the cache.
            if (bitmapFullPath.equals(fullPath+(cache== Constants.FileType.FULL? Constants.FileType.THUMBNAIL: Constants.FileType.FULL).getSuffix())) {
                return CancelTaskState.IMPROVEMENTTASK;
            }
            if(bitmapFullPath.equals(fullPath+cache.getSuffix())){
                return CancelTaskState.SAMETASK;
            }
            // A task for a different file is cancelled so its result never reaches the recycled
            // view.
            bitmapWorkerTask.cancel(true);
            return CancelTaskState.CANCELLEDTASK;
        }
        return CancelTaskState.NOTASK;
    }

    /**
     * Returns null when the view is null, shows a plain drawable, or the task has been garbage
     * collected.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * Decodes one file off the UI thread, caches it where allowed, and may rotate or scale it
     * before handing it back on the UI thread.
     */
    private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
        private final WeakReference<ViewHolder> mViewHolderReference;
        private final Constants.FileType mCache;
        private int screenWidth=0;
        private int screenHeight=0;
        private  String fullPath;
        private Context context;
        private ImageLoaderListener listener;
        private String path;

        /**
         * Target size stays 0 (no scaling) except for FULL inside a ScaledImageView with a list
         * view, which uses the list view size, and ORIGINAL, which uses the display size.
         */
        public BitmapWorkerTask(Context context,ImageLoaderListener listener, ViewHolder viewHolder, Constants.FileType cache, String fullPath) {
            if(cache.equals(Constants.FileType.FULL) && viewHolder.imageView_picture instanceof ScaledImageView && ((ScaledImageView)viewHolder.imageView_picture).getListView()!=null) {
                screenWidth = ((ScaledImageView) viewHolder.imageView_picture).getListView().getWidth();
                screenHeight = ((ScaledImageView) viewHolder.imageView_picture).getListView().getHeight();
            }
            if(cache.equals(Constants.FileType.ORIGINAL)){
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                screenWidth = dm.widthPixels;
                screenHeight = dm.heightPixels;
            }

            this.context=context;
            mViewHolderReference = new WeakReference<>(viewHolder);
            // fullPath holds the path with the type suffix, used both as the file to decode and as
            // the cache key; path keeps the bare path for the listener.
            this.fullPath=fullPath+cache.getSuffix();
            this.listener=listener;
            this.mCache=cache;
            this.path=fullPath;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bm = null;
            try {
                bm=BitmapFactory.decodeFile(fullPath);
                // ORIGINAL images are rotated by 90 degrees, scaled to fit the display and never
                // cached.
                if(mCache.equals(Constants.FileType.ORIGINAL)){
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                    if(screenWidth!=0 && screenHeight!=0){
                        int[] size=CommonUtil.getMaxSize(new BitmapDrawable(context.getResources(),bm), screenWidth, screenHeight);
                        return CommonUtil.scaleBitmap(bm,size[0], size[1]);
                    }
                }else if(bm!=null){
                    if(screenWidth!=0 && screenHeight!=0){
                        // The unscaled decode is what gets cached; only the returned copy is
                        // scaled.
                        addBitmapToMemoryCache(fullPath,bm,mCache);
                        // Scales to 90% of the list view with integer math, e.g. width 1080 gives
                        // 1080/10*9 = 972.
                        int[] size=CommonUtil.getMaxSize(new BitmapDrawable(context.getResources(),bm), screenWidth/10*9, screenHeight/10*9);
                        return CommonUtil.scaleBitmap(bm,size[0], size[1]);
                    }else{
                        addBitmapToMemoryCache(fullPath,bm,mCache);
                    }
                }
                return bm;
            }catch (Exception e){
                SentryLogcatAdapter.e(TAG, e.getMessage(), e);
            }
            // Reached only after an exception; the null result leaves the placeholder in place.
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task's bitmap is discarded so it cannot overwrite a newer image.
            if (isCancelled()) {
                bitmap = null;
            }
            if (mViewHolderReference != null && bitmap != null) {
                final ImageManager.ViewHolder viewHolder = mViewHolderReference.get();
                // The identity check skips rows that have been rebound to another task since this
                // one started.
                if (viewHolder != null && viewHolder.imageView_picture != null
                        && this == getBitmapWorkerTask(viewHolder.imageView_picture)) {
                    viewHolder.imageView_picture.setImageBitmap(bitmap);
                    if(listener!=null) {
                        // isFull is true here, marking a bitmap that came from a finished task.
                        listener.onImageLoaded(context,path, viewHolder,bitmap, true);
                    }
                }
            }
        }
    }

    /**
     * LRU cache whose capacity and entry sizes are both counted in kilobytes.
     */
    private class BitmapLruCache extends LruCache<String, Bitmap>{

        public BitmapLruCache(int size) {
            super(size);
        }

        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // Entry weight in KB, e.g. a 4,000,000-byte bitmap counts as 3906.
            return bitmap.getByteCount()/1024;
        }
    }

    /**
     * Stores only THUMBNAIL bitmaps, or FULL ones while the full cache exists; any other type is
     * ignored.
     */
    private void addBitmapToMemoryCache(String key, Bitmap bitmap, Constants.FileType cache) {
        if(key!=null && bitmap!=null) {
            if (cache.equals(Constants.FileType.FULL) && fullMemoryCacheList!=null) {
                fullMemoryCacheList.put(key,bitmap);
            }
            if(cache.equals(Constants.FileType.THUMBNAIL)){
                thumbMemoryCacheList.put(key,bitmap);
            }
        }
    }

    /**
     * Returns null on a miss, for FULL while the full cache does not exist, and for any other
     * type.
     */
    private Bitmap getBitmapFromMemCache(String key, Constants.FileType cache) {
        if(cache.equals(Constants.FileType.FULL) && fullMemoryCacheList!=null) {
            return fullMemoryCacheList.get(key);
        }
        if(cache.equals(Constants.FileType.THUMBNAIL)){
            return thumbMemoryCacheList.get(key);
        }
        return null;
    }

    public void clearBitmapToMemoryCache() {
        if(fullMemoryCacheList!=null) {
            fullMemoryCacheList.evictAll();
        }
        thumbMemoryCacheList.evictAll();
    }

    /**
     * Removes both cached variants of a bare path by appending each type's suffix.
     */
    public void removeBitmapToMemoryCache(String fullPath) {
        if(fullMemoryCacheList!=null) {
            fullMemoryCacheList.remove(fullPath+ Constants.FileType.FULL.getSuffix());
        }
        if(thumbMemoryCacheList!=null) {
            thumbMemoryCacheList.remove(fullPath+ Constants.FileType.THUMBNAIL.getSuffix());
        }
    }
    /**
     * Unlike the one-argument overload, uses fullPath as the key without appending a suffix.
     */
    public void removeBitmapToMemoryCache(String fullPath,Constants.FileType cache) {
        if(cache.equals(Constants.FileType.FULL) && fullMemoryCacheList!=null) {
            fullMemoryCacheList.remove(fullPath);
        }else if(cache.equals(Constants.FileType.THUMBNAIL)){
            thumbMemoryCacheList.remove(fullPath);
        }
    }
    /**
     * Replaces a cache entry by removing and re-adding it under the same key, with the same type
     * rules as addBitmapToMemoryCache.
     */
    protected void updateBitmapToMemoryCache(String fullPath,Bitmap bitmap,Constants.FileType cache){
        removeBitmapToMemoryCache(fullPath,cache);
        addBitmapToMemoryCache(fullPath,bitmap,cache);
    }

    @Override
    public void onImageLoaded(Context context,String fullPath, ViewHolder holder, Bitmap bitmap,boolean isFull) {
        BitmapWorkerTask task = new BitmapWorkerTask(context, null,holder, Constants.FileType.FULL, fullPath);
        AsyncDrawable asyncDrawable = new AsyncDrawable(context.getResources(), bitmap, task);
        holder.imageView_picture.setImageDrawable(asyncDrawable);
        task.execute();
    }


    /**
     * Drops the full cache, so FULL caching stays off until loadBitmapList runs again.
     */
    protected void resetBitmapCache() {
        fullMemoryCacheList=null;
    }
}
