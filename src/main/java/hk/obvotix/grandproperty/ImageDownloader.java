package hk.obvotix.grandproperty;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads images off the UI thread. In CORRECT mode a recycled row keeps only the image of the
 * URL it was last asked for: a late answer for an older URL is dropped.
 */
public class ImageDownloader {

    public enum Mode { CORRECT }

    private Mode mode = Mode.CORRECT;

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void download(String url, ImageView imageView) {
        // The tag holds the newest URL asked for this view, and onPostExecute compares its own URL
        // against it.
        imageView.setTag(url);
        // Cleared so that a recycled view does not show the previous row's image while the new one
        // loads.
        imageView.setImageDrawable(null);
        // The thread pool lets several images download at once instead of queueing behind each
        // other.
        new DownloadTask(url, imageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class DownloadTask extends AsyncTask<Void, Void, Bitmap> {
        private final String url;
        private final ImageView imageView;

        DownloadTask(String url, ImageView imageView) {
            this.url = url;
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try (InputStream in = new URL(url).openStream()) {
                return BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A failed download or decode leaves the view empty.
            if (bitmap == null)
                return;
            if (mode == Mode.CORRECT && !url.equals(imageView.getTag()))
                return;
            imageView.setImageBitmap(bitmap);
        }
    }
}
