/*
 * Loads images from URLs on a pool of three background threads and keeps the results in a
 * soft-reference cache keyed by an id the caller picks. loadImage answers at once from the cache
 * when the entry is still alive. Otherwise a worker downloads the image, stores it, and posts the
 * callback through a Handler, so the callback runs on the looper thread that built the loader.
 */
package com.garbero.android.ui.util;

import android.graphics.drawable.Drawable;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncImageLoader {
	private static final String TAG = AsyncImageLoader.class.getSimpleName();
	
	private ExecutorService executor;
	private Map<String, SoftReference<Drawable>> cache;
	
	public void cancel() {
		// shutdownNow drops queued downloads, whose callbacks are then never posted, and
		// interrupts running ones. After this, any cache miss is rejected by the executor with a
		// RejectedExecutionException.
		executor.shutdownNow();
	}
	
	public AsyncImageLoader() {
		// Up to 3 images are downloaded at the same time
		executor = Executors.newFixedThreadPool(3);
		cache = new ConcurrentHashMap<String, SoftReference<Drawable>>();
	}

	public void loadImage(String cacheId, String url, Callback callback) {
		Drawable img = getCachedImage(cacheId);
		
		if (img != null) {
			// A cache hit calls back synchronously on the caller's thread, before loadImage
			// returns.
			callback.onImageLoaded(img);
		} else {
			loadImageAsync(cacheId, url, callback);
		}
	}

	private Drawable getCachedImage(String id) {
		SoftReference<Drawable> imageRef = cache.get(id);
		
		// Returns null both for an unknown id and for an entry the garbage collector has cleared,
		// so either case triggers a fresh download.
		return imageRef == null ? null : imageRef.get();
	}

	private void loadImageAsync(final String cacheId, final String url, final Callback callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Drawable img = downloadImageIntoCache(cacheId, url);
				handler.post(createCallbackRunnable(img, callback));
			}
		});
	}
	
	private Drawable downloadImageIntoCache(String cacheId, String url) {
		Drawable img = downloadImageFromUrl(url);
		// A failed download is stored as a reference to null, which reads back as a miss, so the
		// next request for this id tries again.
		cache.put(cacheId, new SoftReference<Drawable>(img));
		return img;
	}
	
	private Drawable downloadImageFromUrl(String url) {
		try {
			URL imgUrl = new URL(url);
			InputStream in = (InputStream)imgUrl.getContent();
			
			if (in == null)
				return null;
			else {
				try {
					// An undecodable stream yields null, as do a malformed URL or an I/O error
					// below, so the callback receives null rather than an exception.
					return Drawable.createFromStream(in, "name");
				} finally {
					try { in.close(); } catch (IOException e) {}
				}
			}
			
        } catch (MalformedURLException e) {
        	return null;
        } catch (IOException e) {
        	return null;
        }
	}
	
	private Runnable createCallbackRunnable(final Drawable img, final Callback callback) {
		return new Runnable() {
			@Override
			public void run() {
				callback.onImageLoaded(img);
			}
		};
	}

	public static interface Callback {
		public void onImageLoaded(Drawable img);
	}

	/**
	 * new Handler() binds to the looper of the thread constructing this object, so the loader must
	 * be created on a thread that has a looper, such as the main thread.
	 */
	private final Handler handler = new Handler();
}
