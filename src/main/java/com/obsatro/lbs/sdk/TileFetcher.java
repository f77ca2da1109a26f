/*
 * Loads one map tile image for a given type and x/y/zoom on a shared thread pool, first from an
 * optional TileCache and otherwise over HTTP, and publishes the decoded bitmap in mBitmap. With a
 * cache, a CacheTileRunnable runs first and, on a miss, queues a DownloadTileRunnable, which
 * writes the downloaded bytes back to the cache. Both runnables read the outer coordinates when
 * they run, and they publish results only while holding mTileDestroyLock after checking their
 * cancel flag. release() uses the same lock to cancel work and recycle the bitmap, so a bitmap
 * cannot be published after it runs. After a bitmap is set, the map view is asked to repaint.
 */
package com.obsatro.lbs.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.obsatro.lbs.sdk.cache.TileCache;
import com.obsatro.lbs.sdk.util.SDKContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Loads tiles.
 *
 */
public class TileFetcher {
	
	// constants
	public static final String MAP_TILE = "basic";
	public static final String TRAFFIC_TILE = "traffic";
	
	private static final String DEFAULT_TILE_DATA = 
		"iVBORw0KGgoAAAANSUhEUgAAAQAAAAEACAIAAADTED8xAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAA2ZpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuMC1jMDYwIDYxLjEzNDc3NywgMjAxMC8wMi8xMi0xNzozMjowMCAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wTU09Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9tbS8iIHhtbG5zOnN0UmVmPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvc1R5cGUvUmVzb3VyY2VSZWYjIiB4bWxuczp4bXA9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC8iIHhtcE1NOk9yaWdpbmFsRG9jdW1lbnRJRD0ieG1wLmRpZDpBNDBGQTgyNzE1MjA2ODExOEY2MkQxNzI5RkJDODU5RSIgeG1wTU06RG9jdW1lbnRJRD0ieG1wLmRpZDpCNkZENUM5RkU2NDUxMUUyQjkxRTkwMDk2RTZCODg3QSIgeG1wTU06SW5zdGFuY2VJRD0ieG1wLmlpZDpCNkZENUM5RUU2NDUxMUUyQjkxRTkwMDk2RTZCODg3QSIgeG1wOkNyZWF0b3JUb29sPSJBZG9iZSBQaG90b3Nob3AgQ1M1IE1hY2ludG9zaCI+IDx4bXBNTTpEZXJpdmVkRnJvbSBzdFJlZjppbnN0YW5jZUlEPSJ4bXAuaWlkOkE0MEZBODI3MTUyMDY4MTE4RjYyRDE3MjlGQkM4NTlFIiBzdFJlZjpkb2N1bWVudElEPSJ4bXAuZGlkOkE0MEZBODI3MTUyMDY4MTE4RjYyRDE3MjlGQkM4NTlFIi8+IDwvcmRmOkRlc2NyaXB0aW9uPiA8L3JkZjpSREY+IDwveDp4bXBtZXRhPiA8P3hwYWNrZXQgZW5kPSJyIj8+i0Y6zQAAAtRJREFUeNrs2bENhDAQAEFAztx/Va7HucnpgJ2RPjniffl0Y611QdV4f3PO74e9t7n57+eP/wDKBIAAQAAgABAAZNzuAJS5A5in555A2AFAACAAEAAIAArcAUhzBzBPzz2BsAOAAEAAIAAQABS4A5DmDmCennsCYQcAAYAAQAAgAChwByDNHcA8PfcEwg4AAgABgABAAFDgDkCaO4B5eu4JhB0ABAACAAGAAKDAHYA0dwDz9NwTCDsACAAEAAIAAUCBOwBp7gDm6bknEHYAEAAIAAQAAoACdwDS3AHM03NPIOwAIAAQAAgABAAF7gCkuQOYp+eeQNgBQAAgABAACAAK3AFIcwcwT889gbADgABAACAAEAAUuAOQ5g5gnp57AmEHAAGAAEAAIAAocAcgzR3APD33BMIOAAIAAYAAQABQ4A5AmjuAeXruCYQdAAQAAgABgACgwB2ANHcA8/TcEwg7AAgABAACAAFAgTsAae4A5um5JxB2ABAACAAEAAKAAncA0twBzNNzTyDsACAAEAAIAAQABe4ApLkDmKfnnkDYAUAAIAAQAAgACtwBSHMHME/PPYGwA4AAQAAgABAAFLgDkOYOYJ6eewJhBwABgABAACAAKHAHIM0dwDw99wTCDgACAAGAAEAAUOAOQJo7gHl67gmEHQAEAAIAAYAAoMAdgDR3APP03BMIOwAIAAQAAgABQIE7AGnuAObpuScQdgAQAAgABAACgAJ3ANLcAczTc08g7AAgABAACAAEAAXuAKS5A5in555A2AFAACAAEAAIAArcAUhzBzBPzz2BsAOAAEAAIAAQABS4A5DmDmCennsCYQcAAYAAQAAgAChwByDNHcA8PfcEwg4AAgABgABAAFDgDkCaO4B5eu4JhB0ABAACAAGAAKDAHYA0dwDz9NwTCDsACAAEAAIAAUCBOwBp7gDm6bknEHYAEAAIAAQAAoCCI8AA0cTzCSxsTVsAAAAASUVORK5CYII=";

	/**
	 * Decoded once when the class loads; the shared default bitmap below is built from these
	 * bytes.
	 */
	private static final byte[] DEFAULT_TILE_DECODED = Base64.decode(DEFAULT_TILE_DATA, 0);

	private static final Bitmap DEFAULT_TILE_BITMAP = BitmapFactory.decodeByteArray(DEFAULT_TILE_DECODED, 0,
			DEFAULT_TILE_DECODED.length);

	/**
	 * Filled lazily by getDefaultTile(true) and then reused for every later call.
	 */
	private static Bitmap DEFAULT_TILE_BITMAP_512;
	
	private final String mTileType;
	/**
	 * The coordinates are not final because reset() moves this fetcher to another tile and starts
	 * loading again.
	 */
	private int mX;
	private int mY;
	private int mZ;

	// two months in millis
	private static final long TWO_MONTHS = 5259487660L;
	
	/**
	 * One set of decode options shared by cache and network decodes, so every tile is decoded as
	 * ARGB_8888.
	 */
	private final BitmapFactory.Options mOptions = new BitmapFactory.Options();

	private final TTMapView mTTMapView;

	private final TileCache mTileCache;
	
	/**
	 * Guards publishing and recycling of mBitmap, the cancel flags and the runnable references, so
	 * release() and a worker thread never both touch the bitmap at once.
	 */
	private final Object mTileDestroyLock = new Object();
	
	/**
	 * Volatile so getImage() on another thread sees a bitmap as soon as a worker publishes it; it
	 * is null until then and again after release().
	 */
	volatile Bitmap mBitmap;
	private final ThreadPoolExecutor mTileExecutor;
	private CacheTileRunnable mCacheTileRunnable;
	private DownloadTileRunnable mDownloadTileRunnable;

	/**
	 * Create one and start loading the tile.
	 * 
	 * @param mapView
	 * @param tileType
	 * @param x
	 * @param y
	 * @param z
	 * @param cache
	 * @param tileExecutor
	 */
	public TileFetcher(final TTMapView mapView, final String tileType, final int x, final int y, final int z,
			final TileCache cache, final ThreadPoolExecutor tileExecutor) {
		super();
		mTTMapView = mapView;
		mTileType = tileType;
		mX = x;
		mY = y;
		mZ = z;

		mOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		
		mTileCache = cache;
		mTileExecutor = tileExecutor;
		
		// Loading begins inside the constructor, so the fetcher is already queued when the caller
		// gets it.
		start();
	}

	/**
	 * Without a cache, the download runnable gets a null key; the key is used only for cache
	 * inserts, which are skipped when the cache is null.
	 */
	private void start() {
		if (mTileCache != null) {
			mCacheTileRunnable = new CacheTileRunnable();
			mTileExecutor.execute(mCacheTileRunnable);
		} else {
			mDownloadTileRunnable = new DownloadTileRunnable(null);
			mTileExecutor.execute(mDownloadTileRunnable);
		}
	}
	
	/**
	 * We're not interested by the tile anymore do any cleanup.
	 */
	public void release() {
		synchronized (mTileDestroyLock) {
			if (mTileCache != null && mCacheTileRunnable != null) {
				// remove() succeeds only while the runnable is still queued; once it has started,
				// the cancel flag is the only way to stop it from publishing.
				if (!mTileExecutor.remove(mCacheTileRunnable)) {
					mCacheTileRunnable.mCancel = true;
				}
			}
			mCacheTileRunnable = null;
			
			if (mDownloadTileRunnable != null) {
				if (!mTileExecutor.remove(mDownloadTileRunnable)) {
					mDownloadTileRunnable.mCancel = true;
				}
			}
			mDownloadTileRunnable = null;
			
			// Recycling happens under the lock, so a runnable that got past its cancel check has
			// already set mBitmap, and that bitmap is recycled here.
			if (mBitmap != null)
				mBitmap.recycle();
			mBitmap = null;
		}
	}

	/**
	 * Cancels the current load and frees its bitmap before the coordinates change, so old work is
	 * not published for the new tile.
	 */
	public void reset(final int x, final int y, final int z) {
		release();
		mX = x;
		mY = y;
		mZ = z;
		start();
	}

	public Bitmap getImage() {
		return mBitmap;
	}
	
	
	/**
	 * Looks the tile up in the cache and falls back to queueing a download on a miss.
	 */
	class CacheTileRunnable implements Runnable, Comparable<CacheTileRunnable> {

		volatile boolean mCancel;
		private final long mTileRequestTime;
		
		public CacheTileRunnable() {
			super();
			mTileRequestTime = System.currentTimeMillis();
		}

		@Override
		public int compareTo(final CacheTileRunnable another) {
			// Sorts newer requests first: with request times 200 and 100, the runnable at 200
			// compares as less than the one at 100.
			return ((Long)another.mTileRequestTime).compareTo(Long.valueOf(mTileRequestTime));
		}
		
		@Override
		public void run() {
			// With z=3, x=5, y=2 the key is "3-5-2", and the zoom "3" is passed separately as the
			// cache partition.
			final String tileKey = mZ + "-" + mX + "-" + mY;

			final InputStream bitmapStream = mTileCache.getTile(String.valueOf(mZ), tileKey, getMaxCacheAge());

			if (bitmapStream != null) {
				try {
					// The cancel check and the assignment share one lock hold, so release() cannot
					// recycle between them.
					synchronized (mTileDestroyLock) {
						if (mCancel) {
							return;
						}
						mBitmap = BitmapFactory.decodeStream(bitmapStream, null, mOptions);
					}
					// The repaint runs outside the lock so the view is not called while the lock
					// is held.
					mTTMapView.forceRepaint();
				} finally {
					try {
						bitmapStream.close();
					} catch (IOException e2) {
					}
				}
			} else {
				// enqueue a runnable to download the tile 
				synchronized (mTileDestroyLock) {
					// Checked under the lock so a released fetcher does not queue a download, and
					// the new runnable is stored where release() can find it.
					if (mCancel) {
						return;
					}
					mDownloadTileRunnable = new DownloadTileRunnable(tileKey);
					mTileExecutor.execute(mDownloadTileRunnable);
				}
			}
		}
		
	}

	/**
	 * Downloads the tile bytes, publishes the decoded bitmap and then stores the raw bytes in the
	 * cache when one exists.
	 */
	class DownloadTileRunnable implements Runnable, Comparable<DownloadTileRunnable> {

		private static final String TAG = "TileDownloaderTask";
		private static final int READ_TIMEOUT = 10000;
		private static final int CONNECT_TIMEOUT = 5000;
		private byte[] mData;
		private String mTileKey;
		volatile boolean mCancel; 
		/**
		 * Counts resubmissions after download errors; it goes from 0 up to MAX_RETRIES, so a tile
		 * is retried at most 15 times.
		 */
		private int mRetryCounter;
		private final long mTileRequestTime;
		private static final int MAX_RETRIES = 15; 
		private static final int TRAFFIC_TILE_EMPTY_SIZE = 340; 
		
		public DownloadTileRunnable(final String tileKey) {
			super();
			mTileKey = tileKey;
			mTileRequestTime = System.currentTimeMillis();
		}

		@Override
		public int compareTo(final DownloadTileRunnable another) {
			return ((Long)another.mTileRequestTime).compareTo(Long.valueOf(mTileRequestTime));
		}
		
		@Override
		public void run() {
			// After a failed read, mData stays null and this run ends in the else branch; any
			// retry happens in the resubmitted run.
			readURL();

			// traffic tiles smaller than TRAFFIC_TILE_EMPTY_SIZE are treated as empty
			if (!mCancel && mData != null && mData.length != 0 && !("traffic".equals(mTileType) && mData.length < TRAFFIC_TILE_EMPTY_SIZE)) {
				synchronized (mTileDestroyLock) {
					if (mCancel) {
						mData = null;
						return;
					}
					mBitmap = BitmapFactory.decodeByteArray(mData, 0, mData.length, mOptions);
				}

				// The raw bytes go to the cache only after the bitmap is shown, and only if the
				// fetcher was not released in the meantime.
				mTTMapView.forceRepaint();
				if (!mCancel && mTileCache != null) {
					mTileCache.insertTile(String.valueOf(mZ), mTileKey, mData);
				}
				mData = null;
			} else {
				mData = null;
			}
		}

		/**
		 * Leaves mData null on a bad URL, a non-200 response, cancellation or an I/O failure; only
		 * a read that reaches end of stream without cancellation sets it.
		 */
		private void readURL() {
			HttpURLConnection conn = null;
			final String url = getTemplateUrl(mTileType, mX, mY, mZ);
			try {
				conn = (HttpURLConnection) new URL(url).openConnection();
			} catch (final MalformedURLException e1) {
				Log.e(TAG, "MalformedURLException openConnection: " + url);
			} catch (final IOException e) {
				Log.e(TAG, "ProtocolException openConnection: " + url);
			}

			// The cancel flag is checked again before each network step, so a released fetcher
			// stops at the next check instead of finishing the download.
			if (!mCancel && conn != null) {
				try {
					conn.setRequestMethod("GET");
				} catch (final ProtocolException e) {
					Log.e(TAG, "ProtocolException: " + url);
				}
				conn.setInstanceFollowRedirects(true);
				conn.setUseCaches(false);
				conn.setConnectTimeout(CONNECT_TIMEOUT);
				conn.setReadTimeout(READ_TIMEOUT);

				try {
					try {
						if (!mCancel && conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
							final InputStream is = conn.getInputStream();
	
							try {
								final ByteArrayOutputStream bos = new ByteArrayOutputStream();
								// roughly 16K buffer
								final byte[] buffer = new byte[16384];
	
								try {
									// Reads in 16K chunks until end of stream, stopping early once
									// the fetcher is cancelled.
									for (int rc; !mCancel && ((rc = is.read(buffer)) != -1);) {
										bos.write(buffer, 0, rc);
									}
	
									if (!mCancel)
										mData = bos.toByteArray();
								} finally {
									bos.close();
								}
							} finally {
								try {
									is.close();
								} catch (final IOException e1) {
									Log.e(TAG, "IOException closing input strem: " + url);
								}
							}
						}
					} catch (final IOException e) {
						Log.e(TAG, "IOException or IllegalStateException downloading: " + url);
	
						synchronized (mTileDestroyLock) {
							// Resubmits this same runnable, counter included, so each retry raises
							// the shared count rather than starting over.
							if (!mCancel && mRetryCounter != MAX_RETRIES) {
								mRetryCounter ++;
								mTileExecutor.execute(this);
							}
						}
	
					} catch (final IllegalStateException e3) {
						Log.e(TAG, "IOException or IllegalStateException downloading: " + url);
						synchronized (mTileDestroyLock) {
							if (!mCancel && mRetryCounter != MAX_RETRIES) {
								mRetryCounter ++ ;
								mTileExecutor.execute(this);
							}
						}
					}
				} finally {
					conn.disconnect();
				}
			}
		}
	}

	/**
	 * Builds the tile URL in one of three forms: the incidents traffic API, the older traffic
	 * path, or the map tile URL from SDKContext for every other type.
	 */
	private static String getTemplateUrl(final String mapType, final int xtile, final int ytile, final int zoom) {
		if (TRAFFIC_TILE.equals(mapType) && SDKContext.SERVER_USE_NEW_TRAFFIC_INCIDENTS_API) {
			final String baseUrl = SDKContext.getRotatedBaseURL();
			// The extra 75 is only an initial capacity; the builder grows if the key or style
			// makes the URL longer.
			final StringBuilder sb = new StringBuilder(baseUrl.length() + 75);
			return (sb.append(baseUrl)
					.append('/').append(mapType).append("/map/4/tile/incidents/")
					.append(SDKContext.DEFAULT_TRAFFIC_TILE_STYLE).append('/').append(zoom)
					.append('/').append(xtile).append('/').append(ytile).append(".png?key=")
					.append(SDKContext.getOnlineTrafficIncidentsKey())
					.append("&t=")
					.append(TTMapView.getCurrentTMI())
					)
					.toString();
		} else if (TRAFFIC_TILE.equals(mapType)) {
			final String baseUrl = SDKContext.getRotatedBaseURL();
			final StringBuilder sb = new StringBuilder(baseUrl.length() + 75);
			return (sb.append(baseUrl)
					.append("/lbs/map/3/").append(mapType).append('/')
					.append(SDKContext.DEFAULT_TRAFFIC_TILE_STYLE).append('/').append(zoom)
					.append('/').append(xtile).append('/').append(ytile).append(".png?key=")
					.append(SDKContext.getDeveloperKey())
					.append("&t=")
					.append(TTMapView.getCurrentTMI())
					)
					.toString();
		} else {
			// Every type other than the traffic type, MAP_TILE included, takes this branch.
			return SDKContext.constructNDSMapTileURL(xtile, ytile, zoom);
		}
	}	

	/**
	 * 5,259,487,660 ms is about 60.9 days; the cache runnable passes this value to getTile as the
	 * age limit.
	 */
	public static long getMaxCacheAge() {
		return TWO_MONTHS;
	}

    /**
     * Returns the shared default tile; the 512x512 version is created lazily on first use.
     *   
     * @param isNDS2 whether the 512x512 version is wanted
     * @return the default tile bitmap
     */
    public static final Bitmap getDefaultTile(final boolean isNDS2){
    	if (isNDS2) {
    		if (DEFAULT_TILE_BITMAP_512 == null) {
    			// Scaled without filtering, and built only on the first request for the large
    			// version.
    			DEFAULT_TILE_BITMAP_512 = Bitmap.createScaledBitmap(DEFAULT_TILE_BITMAP, 512 , 512, false);
    		}
    		return DEFAULT_TILE_BITMAP_512;
    	}
        return DEFAULT_TILE_BITMAP;
    }
}
