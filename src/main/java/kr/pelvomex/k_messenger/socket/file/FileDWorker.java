/*
 * Runnable base for one file-server transfer. run waits up to about ten seconds for a socket
 * session id, takes the host and optional port from the url, and connects the given Netty
 * bootstrap and handler. It then blocks until the channel closes. Each subclass defines
 * cancelTask, which closes the channel; the chat variant also broadcasts a cancel intent. Static
 * helpers build file paths, MIME types and view intents.
 */
package kr.pelvomex.k_messenger.socket.file;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kr.pelvomex.k_messenger.application.CoolchatDef;
import kr.pelvomex.k_messenger.application.GlobalApplication;
import kr.pelvomex.k_messenger.application.LocalDataManager;
import kr.pelvomex.k_messenger.util.CommonUtils;

public abstract class FileDWorker implements Runnable{
	private static final String TAG = "FileDWorker";
	
    /**
     * These paths are computed when the class first loads, so GlobalApplication.INSTANCE and its
     * external cache dir must already exist by then.
     */
    public static final String COOLCHAT_FILE_PATH = Environment.getExternalStorageDirectory() + "/K-MessengerDownload/";
    public static final String COOLCHAT_FILE_PREFIX = "_CoolchatFile_";
    public static final String COOLCHAT_CACHE_PATH = (GlobalApplication.INSTANCE.getExternalCacheDir().getAbsolutePath() + "/");
    public static final String COOLCHAT_CACHE_THUMBNAIL_PATH = GlobalApplication.INSTANCE.getExternalCacheDir() + "/thumb";
    
    public static final int TYPE_CHAT = 1;
    public static final int TYPE_MESSAGE = 2;
    
    public static final int TYPE_SECRET_CHAT = 3;
    public static final int TYPE_SECRET_MESSAGE = 4;
    public static final int TYPE_AD = 10;
    
	public static final String DOWNLOADING_FILE_SUFFIX = ".download";

	public static final String ACTION_TRIGGER_MEDIA_SCAN = "kr.pelvomex.k_messenger.ACTION_TRIGGER_MEDIA_SCAN";
	
	public static final String EXTRA_MEDIA_SCAN_ABSOLUTE_PATH_STRING = "scan_path";
    
	/**
	 * Holds one of UPLOAD, DOWNLOAD, DOWNLOAD_IMAGE, THUMBNAIL or REUPLOAD;
	 * FileDforChatWorker.cancelTask uses it to pick the cancel broadcast.
	 */
	protected int workerType;
    public static final int UPLOAD = 1000;
    public static final int DOWNLOAD = 2000;
    public static final int DOWNLOAD_IMAGE = 3000;
    public static final int THUMBNAIL = 4000;
    public static final int REUPLOAD = 5000;

    public static final int UPLOAD_MAX_BUFFER_SIZE = 65504;
    /**
     * Keeps 1000 bytes of headroom: 65504 - 1000 = 64504.
     */
    public static final int UPLOAD_ENCRYPTED_MAX_BUFFER_SIZE = UPLOAD_MAX_BUFFER_SIZE - 1000; // 1000 bytes reserved for encryption
    
    private Bootstrap bootstrap;
    private ChannelHandler channelHandler;
    /**
     * Null until connect runs, so a cancel before connecting finds no open channel.
     */
    protected Channel channel;
    
    protected Context context;
    
    private String url;
    
    //abstract 아님. empty method
    public void execute() {
    }
	
	public FileDWorker(Bootstrap bootstrap, ChannelHandler channelHandler, Context context, String url, int workerType) {
		this.bootstrap = bootstrap;
		this.context = context;
		this.url = url;
		this.channelHandler = channelHandler;
		this.workerType = workerType;
	}
	
	/**
	 * Sets the handler and address on the shared bootstrap, waits for the connection (rethrowing a
	 * failed connect), then blocks the calling thread until the channel closes.
	 */
	private void connect(String hostIP, int port) throws Exception {
		Log.d(TAG, "connect (line 152): connect start");

		bootstrap.handler(this.channelHandler);
		
		bootstrap.remoteAddress(hostIP, port);

        channel = bootstrap.connect().syncUninterruptibly().channel();
        Log.d(TAG, "connect (line 202): waiting channel close ......");
		channel.closeFuture().sync();
        Log.d(TAG, "connect (line 202): try to close channel");
	}
	
	public abstract void cancelTask();
	
	public void run() {
		// Each pass with no session id waits the full second, because the latch only reaches zero
		// on the tenth countDown. After ten such passes the count is 0 and the task is cancelled;
		// an id found on any earlier check breaks out with count above 0.
		CountDownLatch fileSessionClearSignal = new CountDownLatch(10);
        for (int i = 0; i < 10; i++) {
            // 세션ID가 셋팅될 때까지 기다려준다.
            if (LocalDataManager.getMemSocketSessionId() == null) {
                try {
                    fileSessionClearSignal.await(1000L, TimeUnit.MILLISECONDS);
                    fileSessionClearSignal.countDown();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before cancelling.
                    Thread.currentThread().interrupt();
                    cancelTask();
                    return;
                }
            } else {
                break;
            }
        }
        
        if (fileSessionClearSignal.getCount() == 0) {
        	cancelTask();
        	return;
        }
        Log.d(TAG, "run (line 215): ");

		// host[:port]
		String[] urls = url.replace("https://","").replace("http://","").split(":");
		
		String strIP = urls[0];
		int nPort;
		if(urls.length > 1)
			nPort = Integer.valueOf(urls[1]);
		else
			nPort = CoolchatDef.FILE_SERVER_PORT;
		
		Log.d(TAG, "run (line 220): FileServer Connection info [HOST] = " + strIP + " [PORT] = " + nPort);
		try {
			// Returns only after the channel closes; a failed connect cancels the task.
			connect(strIP, nPort);
		}catch(Exception e) {
			cancelTask();
			e.printStackTrace();
		}
	}
	
	public static class FileDforMsgWorker extends FileDWorker{
		
		public FileDforMsgWorker(Bootstrap bootstrap, ChannelHandler channelHandler, Context context, String url, int workerType) {
			super(bootstrap, channelHandler, context, url, workerType);
		}

		public void cancelTask() {
			if(channel != null && channel.isOpen()) {
				channel.close();
			}
		}		
	}
	
	public static class FileDforChatWorker extends FileDWorker{
		private long roomId; private long chatId;
		
		public long getChatId() {
			return this.chatId;
		}
		
		public FileDforChatWorker(Bootstrap bootstrap, ChannelHandler channelHandler, Context context, long chatId, long roomId, String url, int workerType) {
			super(bootstrap, channelHandler, context, url, workerType);
			this.roomId = roomId;
			this.chatId = chatId;
		}

		/**
		 * Only acts on an open channel: it closes it, then broadcasts onUploadCanceled for UPLOAD
		 * and REUPLOAD, or onDownloadCanceled for DOWNLOAD, THUMBNAIL and DOWNLOAD_IMAGE. The
		 * broadcast carries roomId and chatId and is limited to this app's package.
		 */
		public void cancelTask() {
			Log.d(TAG, "cancelTask (line 259): ");
			if(channel != null && channel.isOpen()) {
				Log.d(TAG, "cancelTask (line 270): chatId = " + getChatId());
				channel.close();

				Log.d(TAG, "cancelTask (line 267): cancelCurrentTask task complete");
				
				String action = null;
				switch(workerType) {
	            case UPLOAD:
	            	action = "kr.pelvomex.k_messenger.onUploadCanceled";
	            	break;
	            case DOWNLOAD:
	            case THUMBNAIL:
	            case DOWNLOAD_IMAGE:
	            	action = "kr.pelvomex.k_messenger.onDownloadCanceled";
	            	break;
	            case REUPLOAD:
	            	action = "kr.pelvomex.k_messenger.onUploadCanceled";
	            	break;
	            }
				
                Intent intent = new Intent(action).putExtra("roomId", roomId).putExtra("chatId", chatId).setPackage(context.getPackageName());
                context.sendBroadcast(intent);
			}
		}
	}
	
    public static Intent getOpenFileIntent(String directory, String fileName) {
        File file = new File(directory, fileName);

        return getOpenFileIntent(file);
    }

    /**
     * Creates the directory and any parents if needed, ignoring the mkdirs result, and returns it
     * whether or not it already existed.
     */
    public static File getExternalStorageSpecificDirectory(String directoryName) {
        File directory = new File(Environment.getExternalStorageDirectory(), directoryName);
        directory.mkdirs();
        return directory;
    }
    
    public static Intent getOpenFileIntent(File file) {
        if (!file.exists()) {
            return null;
        }

        String mimeType = getMimeType(file.getName());

        if (mimeType == null) {
            return null;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), mimeType);
        return intent;
    }
    
    /**
     * Android에서 hwp MIME 타입을 가져오지 못하므로 직접 지정한다.
     */
    public static String getMimeType(String fileName) {
        // The extension is lower-cased before lookup, so "HWP" also maps; hwp is the only fallback
        // when MimeTypeMap has no type.
        String extension = CommonUtils.getFileExtension(fileName).toLowerCase();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType == null) {
            switch (extension) {
                case "hwp":
                    mimeType = "application/x-hwp";
                    break;
            }
        }
        return mimeType;
    }
}
