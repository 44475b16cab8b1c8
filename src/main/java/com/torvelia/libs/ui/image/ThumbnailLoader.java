package com.torvelia.libs.ui.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.torvelia.libs.ui.view.RotateImageView;
import com.torvelia.photato.db.tables.PhotoInfo;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * The thumbnail loader for photo or video.
 */
public class ThumbnailLoader
{
	public Object getTag() {
		return tag;
	}
	public void setTag(Object tag) {
		this.tag = tag;
	}
	private Object tag;
	protected Context applicationContext;
	protected long mediaId;
	protected String path;
	protected int mediaType;

	/**
	 * Creates a ThumbnailLoader with given parameter.
	 * @param applicationContext the context which has to be ApplicationContext, not Activity or service or other context.
	 * @param mediaId the photo id or video id
	 * @param path the absolute path of the photo or video
	 * @param mediaType the media type of the photo or video
	 */
	public ThumbnailLoader(Context applicationContext, long mediaId, String path, int mediaType){
		this.applicationContext = applicationContext;
		this.mediaId = mediaId;
		this.path = path;
		this.mediaType = mediaType;
	}

	/**
	 * Gets the media type of the photo or video
	 * @return the media type of the photo or video
	 */
	public int getMediaType(){
		return mediaType;
	}
	/**
	 * Gets the id of the photo or video
	 * @return the id of the photo or video
	 */
	public long getId(){
		return mediaId;
	}
	public void _setId(long newId){
		mediaId=newId;
	}
	/**
	 * Gets the file absolute path of the photo or video
	 * @return the absolute path of the photo or video
	 */
	public String getPath(){
		return path;
	}

	/**
	 * Set the thumbnail to the given image view
	 * @param imageView The given image view
	 * @param rotation The thumbnail rotation
	 * @param kind The kind of the thumbnail to load
	 * @param listener The OnImageLoadedListener you can receive notifications when load completes
	 * @param forceQuality if true, just get the best quality thumbnail, it is a slow call.
	 * @return true if the view already belongs to this loader
	 */
	public boolean setThumbnailTo(RotateImageView imageView,int rotation,int kind,OnImageLoadedListener listener,boolean forceQuality)
	{
		boolean isSameImage=false;
		ThumbnailSetterTask runningTask=(ThumbnailSetterTask)imageView.getThumbnailTask();
		if (runningTask!=null){
			// The view is being reused for another item, so the old load is cancelled and the view
			// blanked; otherwise the previous thumbnail would stay on screen.
			if (runningTask.getLoaderInstance() != this){
				runningTask.cancel(false);
				imageView.setImageBitmap(null,0);
			}
			else 
			{
				// Same loader without forceQuality: nothing new is loaded. The listener is called
				// at once, even if the running load has not finished yet.
				if (!forceQuality)
				{
					if (listener!=null) listener.onImageLoaded(imageView);
					return true;
				}
				// A forced reload of the same item replaces the running task, and the method
				// returns true.
				runningTask.cancel(false);
				isSameImage=true;
			}
		}
		ThumbnailSetterTask task=new ThumbnailSetterTask(this, imageView, listener,rotation,kind,forceQuality);
		imageView.setThumbnailTask(task);
		task.executeOnExecutor(sDefaultExecutor, new Void[0]);

		return isSameImage;
	}

	/**
	 * The interface allows you to listen thumbnail loader's progress
	 */
	public interface OnImageLoadedListener {
		/**
		 * Invoked when the load completed.
		 * @param view the view which loaded the thumbnail
		 */
		public void onImageLoaded(RotateImageView view);
	}

	/**
	 * The ThumbnailSetterTask to load thumbnail to a imageview (not UI thread)
	 */
	public static class ThumbnailSetterTask extends AsyncTask<Void, Void, Bitmap>
	{
		ThumbnailLoader thumbnailLoader;
		RotateImageView imageView;
		OnImageLoadedListener onImageLoadedListener;
		int rotation;
		int kind;
		boolean forceQuality;

		public ThumbnailSetterTask(ThumbnailLoader thumbnailLoader,
				RotateImageView imageView, OnImageLoadedListener listener,int rotation,int kind,boolean forceQuality) {
			this.thumbnailLoader = thumbnailLoader;
			this.imageView = imageView;
			this.onImageLoadedListener = listener;
			this.rotation = rotation;
			this.kind = kind;
			this.forceQuality = forceQuality;
		}

		public ThumbnailLoader getLoaderInstance(){
			return thumbnailLoader;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bm = null;
			// A task cancelled before it starts loads nothing and drops its view and listener.
			if (this.isCancelled()){
				imageView = null;
				onImageLoadedListener = null;
			}
			else{
				if (!forceQuality){
					if (kind == 1){
						// These flags are static, so one busy period downsizes loads for every
						// loader. After 1000 ms the fallback ends and the queue size is checked
						// again.
						if (downSizeThumbnail && downSizeThumbnailStartTime < System.currentTimeMillis() - downThumbnailThresholdTime){
							downSizeThumbnail = false;
						}
						if (!downSizeThumbnail && ((BoundedQueueExecutor)sDefaultExecutor).getScheduledTaskCount() > 4){
							downSizeThumbnail = true;
							downSizeThumbnailStartTime = System.currentTimeMillis();
						}
						// while many loads are queued, fall back to the lighter thumbnail kind
						if (downSizeThumbnail){
							kind = 0;
						}
					}
				}
				bm = ThumbnailHelper.getThumbnail(this.thumbnailLoader.applicationContext, thumbnailLoader.mediaId,thumbnailLoader.mediaType,thumbnailLoader.path, kind);
				if (bm!=null && thumbnailLoader instanceof PhotoInfo){
					PhotoInfo p = (PhotoInfo) thumbnailLoader;
					// Only a size that is still unknown (0) is filled in, and it is taken from the
					// thumbnail bitmap.
					if (p.getImgWidth()==0||p.getImgHeight()==0){
						p.updateImageSize(bm.getWidth(), bm.getHeight());
					}
				}
			}
			return bm;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap){
			if (bitmap==null || this.isCancelled()){
				imageView = null;
				onImageLoadedListener = null;
			}
			else{
				imageView.setImageBitmap(bitmap, rotation);
				if (this.onImageLoadedListener!=null) this.onImageLoadedListener.onImageLoaded(imageView);
				// Cleared after delivery so a finished task holds no view or listener.
				imageView = null;
				onImageLoadedListener = null;
			}
		}
	}
	static final int downThumbnailThresholdTime = 1000;
	static volatile boolean downSizeThumbnail = false;
	static volatile long downSizeThumbnailStartTime = 0;

	/**
	 * Queues at most 50 tasks and runs at most 2 * MAXIMUM_POOL_SIZE at a time on
	 * AsyncTask.THREAD_POOL_EXECUTOR. With 4 processors that is 2 * 9 = 18. When the queue is
	 * full, the oldest waiting task is dropped and never runs, so its listener is never called.
	 */
	public static class BoundedQueueExecutor implements Executor {
		final ArrayDeque<Runnable> mTasks = new ArrayDeque<Runnable>();
		final int maxQueueSize = 50;
		volatile int scheduledTaskCount = 0;
		int pendingTaskCount = 0;
		final int maxScheduleableCount;
		public BoundedQueueExecutor(){
			maxScheduleableCount = MAXIMUM_POOL_SIZE * 2;
		}
		public synchronized void execute(final Runnable r) {
			synchronized (mTasks) {
				if (mTasks.size() >= maxQueueSize) mTasks.removeFirst();
				mTasks.offer(new Runnable() {
					public void run() {
						try {
							r.run();
						} finally {
							// Runs even when the task throws, so the running count drops and the
							// next waiting task can start.
							increaseScheduledTaskCount(-1);
							scheduleNext();
						}
					}
				});
				pendingTaskCount = mTasks.size();
			}
			scheduleNext();
		}
		synchronized void increaseScheduledTaskCount(int amount){
			scheduledTaskCount += amount;
		}
		protected synchronized void scheduleNext()
		{
			if (scheduledTaskCount < maxScheduleableCount) {
				synchronized (mTasks) {

					Runnable task = mTasks.poll();
					if (task != null) {
						AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
						increaseScheduledTaskCount(1);
					}
					pendingTaskCount = mTasks.size();
				}
			}
		}
		/**
		 * Running plus waiting tasks. ThumbnailSetterTask treats a count above 4 as a busy queue.
		 */
		public int getScheduledTaskCount(){
			return scheduledTaskCount + pendingTaskCount;
		}
	}

	private final static int CPU_COUNT = Runtime.getRuntime().availableProcessors();
	private final static int CORE_POOL_SIZE = CPU_COUNT + 1;
	/**
	 * MAXIMUM_POOL_SIZE must stay declared above BOUNDED_QUEUE_EXECUTOR. It comes from a runtime call,
	 * so it is not a constant, and the executor's constructor would read 0 if it were initialized
	 * later.
	 */
	private final static int MAXIMUM_POOL_SIZE = 2*CPU_COUNT + 1;

	public static final BoundedQueueExecutor BOUNDED_QUEUE_EXECUTOR = new BoundedQueueExecutor();
	private static volatile Executor sDefaultExecutor = BOUNDED_QUEUE_EXECUTOR;
}
