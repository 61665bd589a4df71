package telratec.serchatok.muri.outsidetool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Downloads a picture on a worker thread and hands it to the listener on the main thread.
 */
public class ImageLoaderUseThread {

	public interface ImageLoadedListener {
		void imageLoaded(Bitmap imageBitmap);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());

	public void loadImage(String url, final ImageLoadedListener listener) throws MalformedURLException {
		final URL imageUrl = new URL(url);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					InputStream in = imageUrl.openStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.imageLoaded(bitmap);
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}
}
