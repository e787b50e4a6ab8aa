/*
 * Runs file transfers over Netty TCP connections for chats and for standalone messages. Each
 * public transfer method builds a ChannelInitializer that installs a PacketDecoder and an upload
 * or download handler, using encrypted handlers for secret file types. It then wraps that
 * initializer and the shared, lazily built Bootstrap in a FileDWorker and passes the worker to
 * runTask. runTask sends the worker to one of four single-thread executors, chosen by worker type
 * and background flag, and keeps the resulting Future so cancel and cancelForMsg can interrupt it
 * later. Thumbnail requests are deduplicated per chat id, and message downloads are tracked by
 * local file name until a broadcast reports cancel, finish or error.
 */
package kr.pelvomex.k_messenger.socket;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kr.pelvomex.k_messenger.model.response.File.FileMsg;
import kr.pelvomex.k_messenger.socket.chat.packet.PacketDecoder;
import kr.pelvomex.k_messenger.socket.file.FileDWorker;
import kr.pelvomex.k_messenger.socket.file.handler.EncFileDownloadHandler;
import kr.pelvomex.k_messenger.socket.file.handler.EncFileUploadHandler;
import kr.pelvomex.k_messenger.socket.file.handler.FileDownloadForMsgHandler;
import kr.pelvomex.k_messenger.socket.file.handler.FileDownloadHandler;
import kr.pelvomex.k_messenger.socket.file.handler.FileUploadForMsgHandler;
import kr.pelvomex.k_messenger.socket.file.handler.FileUploadHandler;

public class FileDService {

    public static final String TAG = "FileDService";

    private Bootstrap bootstrap;
    /**
     * Shared instance; getInstance creates it on its first call and returns the same object
     * afterwards.
     */
    private static FileDService INSTANCE;

    /**
     * Pool routing: chat and message uploads share uploadPoolExecutor. Foreground chat downloads
     * and message downloads share downloadPoolExecutor. Thumbnails and background chat downloads
     * share thumbnailPoolExecutor. Only image downloads use imageDownloadPoolExecutor.
     */
    private ThreadPoolExecutor uploadPoolExecutor;
    private ThreadPoolExecutor downloadPoolExecutor;
    private ThreadPoolExecutor imageDownloadPoolExecutor;
    private ThreadPoolExecutor thumbnailPoolExecutor;
    /**
     * Maps a chat id to the Future of the latest UPLOAD or REUPLOAD for that chat. A newer upload
     * for the same chat replaces the earlier entry, so cancel reaches only the newest one.
     */
    private HashMap<Long, Future<?>> uploadingTaskForChatHashMap;
    /**
     * Chat ids whose thumbnail task is queued or running; every read and write synchronizes on the
     * set itself, because the watcher threads in runTask remove ids.
     */
    private HashSet<Long> downloadingTaskHashSet;
    /**
     * Local file names of message downloads that have started and have not yet been reported as
     * cancelled, finished or failed by mDownloadingFilesInMessage's receiver.
     */
    private static List<String> mDownloadingFilesInMessage;

    /**
     * Each of these holds only the most recently submitted Future of its kind and is overwritten
     * on every submit, so cancelling reaches the latest task and not earlier queued ones.
     */
    private Future<?> uploadingTaskForMsg;
    private Future<?> downloadFileFuture;
    private Future<?> downloadFileForMsgFuture;
    private Future<?> downloadImageFuture;
    private Future<?> thumbnailFuture;

    public static FileDService getInstance() {
        if(INSTANCE == null) {
            INSTANCE = new FileDService();
        }
        return INSTANCE;
    }

    public FileDService() {
        Log.d(TAG, "FileDService (line 35): Constructor");
        this.uploadingTaskForChatHashMap = new HashMap<>();
        this.downloadingTaskHashSet = new HashSet<>();
        this.mDownloadingFilesInMessage = new ArrayList<>();

        // Each pool has exactly one thread and an unbounded queue, so tasks in the same pool run
        // one at a time in submission order and submit never blocks. The 5-second keep-alive has
        // no effect because core threads do not time out by default.
        this.uploadPoolExecutor = new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());   // 업로드 중복 방지
        this.downloadPoolExecutor = new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()); // 다운로드 중복 방지
        this.imageDownloadPoolExecutor = new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()); // 다운로드 중복 방지
        this.thumbnailPoolExecutor = new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

        // mkdirs' result is not checked; if creation fails or throws SecurityException, the stack
        // trace is printed and construction continues with the directory missing.
        File dirFile = new File(FileDWorker.COOLCHAT_FILE_PATH);
        if(!dirFile.exists()) {
            try {
                dirFile.mkdirs();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        File thumbDirFile = new File(FileDWorker.COOLCHAT_CACHE_THUMBNAIL_PATH);
        if(!thumbDirFile.exists()) {
            try {
                thumbDirFile.mkdirs();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        File tempDirFile = new File(FileDWorker.COOLCHAT_CACHE_PATH);
        if(!tempDirFile.exists()) {
            try {
                tempDirFile.mkdirs();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the Bootstrap on the first call and returns the same object afterwards, so every
     * worker connects through one NioEventLoopGroup.
     */
    private Bootstrap buildClientBootstrap() {
        if(bootstrap == null) {
            Log.d(TAG, "buildClientBootstrap (line 83): ");
            bootstrap = new Bootstrap();
            // Unpooled buffers are allocated per read, and TCP_NODELAY false leaves Nagle's
            // algorithm on, so small writes may be coalesced before sending.
            bootstrap.group(new NioEventLoopGroup())
                    .option(ChannelOption.ALLOCATOR, UnpooledByteBufAllocator.DEFAULT)
                    .option(ChannelOption.TCP_NODELAY, false)
                    .channel(NioSocketChannel.class);

        }
        return bootstrap;
    }

    /**
     * Upload handlers take no length, so 0 is passed; the host comes from fileMsg and the worker
     * is keyed by chatId in runTask.
     */
    public void uploadInChat(Context context, long chatId, long roomId, FileMsg fileMsg, Uri uri, int type) {
        ChannelHandler socketHandler = selectSocketChannelHandlerForChat(context, chatId, roomId, fileMsg, 0, false, type, FileDWorker.UPLOAD, uri);
        FileDWorker.FileDforChatWorker worker = new FileDWorker.FileDforChatWorker(buildClientBootstrap(), socketHandler, context, chatId, roomId, fileMsg.getHost(), FileDWorker.UPLOAD);
        runTask(worker, FileDWorker.UPLOAD, false);
    }

    /**
     * Same as uploadInChat except that REUPLOAD is passed to both the handler and the worker. The
     * Future still lands in uploadingTaskForChatHashMap, so cancel with UPLOAD also stops a
     * re-upload.
     */
    public void reUploadInChat(Context context, long chatId, long roomId, FileMsg fileMsg, Uri uri, int type) {
        ChannelHandler socketHandler = selectSocketChannelHandlerForChat(context, chatId, roomId, fileMsg, 0, false, type, FileDWorker.REUPLOAD, uri);
        FileDWorker.FileDforChatWorker worker = new FileDWorker.FileDforChatWorker(buildClientBootstrap(), socketHandler, context, chatId, roomId, fileMsg.getHost(), FileDWorker.REUPLOAD);
        runTask(worker, FileDWorker.REUPLOAD, false);
    }


    /**
     * One worker carries the whole uriList on one handler. Size -1 and a null local name are
     * placeholders that only the download branch reads.
     */
    public void uploadInMsg(Context context, String host, int fileNum, List<Uri> uriList) {
        ChannelHandler socketHandler = selectSocketChannelHandlerForMsg(context, fileNum, uriList, -1, null, FileDWorker.UPLOAD);
        FileDWorker.FileDforMsgWorker worker = new FileDWorker.FileDforMsgWorker(buildClientBootstrap(), socketHandler, context, host, FileDWorker.UPLOAD);
        runTask(worker, FileDWorker.UPLOAD, false);
    }


    /**
     * A second call for a chat id whose thumbnail is still queued or running is dropped in runTask
     * without submitting anything.
     */
    public void downloadThumbnail(Context context, long chatId, long roomId, FileMsg fileMsg, int type) {
        ChannelHandler socketHandler = selectSocketChannelHandlerForChat(context, chatId, roomId, fileMsg, 0, false, type, FileDWorker.THUMBNAIL, null);
        FileDWorker.FileDforChatWorker worker = new FileDWorker.FileDforChatWorker(buildClientBootstrap(), socketHandler, context, chatId, roomId, fileMsg.getHost(), FileDWorker.THUMBNAIL);
        runTask(worker, FileDWorker.THUMBNAIL, false);
    }
    /**
     * With background true, the worker goes to the thumbnail pool and is stored in thumbnailFuture
     * instead of downloadFileFuture.
     */
    public void downloadInChat(Context context, long chatId, long roomId, FileMsg fileMsg, long fileLength, boolean background, int type) {
        ChannelHandler socketHandler = selectSocketChannelHandlerForChat(context, chatId, roomId, fileMsg, fileLength, false, type, FileDWorker.DOWNLOAD, null);
        FileDWorker.FileDforChatWorker worker = new FileDWorker.FileDforChatWorker(buildClientBootstrap(), socketHandler, context, chatId, roomId, fileMsg.getHost(), FileDWorker.DOWNLOAD);
        runTask(worker, FileDWorker.DOWNLOAD, background);
    }

    /**
     * With background true, any previous image Future is cancelled before this one is queued.
     * Example: scrolling past images A then B cancels A if it has not finished. Foreground
     * requests queue behind earlier ones instead.
     */
    public void downloadImage(Context context, long chatId, long roomId, FileMsg fileMsg, long fileLength, boolean background, int type) {
        ChannelHandler socketHandler = selectSocketChannelHandlerForChat(context, chatId, roomId, fileMsg, fileLength, false, type, FileDWorker.DOWNLOAD_IMAGE, null);
        FileDWorker.FileDforChatWorker worker = new FileDWorker.FileDforChatWorker(buildClientBootstrap(), socketHandler, context, chatId, roomId, fileMsg.getHost(), FileDWorker.DOWNLOAD_IMAGE);
        runTask(worker, FileDWorker.DOWNLOAD_IMAGE, background);
    }


    /**
     * The name is recorded before the task is submitted, so isFileDownloadingInMsg returns true
     * immediately. The contains check keeps a repeated request from adding a duplicate entry.
     */
    public void downloadInMsg(Context context, String host, int fileNum, int size, String localFileName) {
        if(!mDownloadingFilesInMessage.contains(localFileName))
            mDownloadingFilesInMessage.add(localFileName);

        ChannelHandler socketHandler = selectSocketChannelHandlerForMsg(context, fileNum, null, size, localFileName, FileDWorker.DOWNLOAD);
        FileDWorker.FileDforMsgWorker worker = new FileDWorker.FileDforMsgWorker(buildClientBootstrap(), socketHandler, context, host, FileDWorker.DOWNLOAD);
        runTask(worker, FileDWorker.DOWNLOAD, false);
    }

    /**
     * Only the UPLOAD case uses chatId. The other types ignore it and cancel the latest Future of
     * that kind. cancel(true) interrupts the running task, and a queued task is never started.
     * Types with no case, such as REUPLOAD, do nothing.
     */
    public void cancel(long chatId, int workerType) {
        Log.d(TAG, "cancelCurrentTask (line 128): try cancelCurrentTask current task, type: " + workerType);
        switch (workerType) {
            case FileDWorker.UPLOAD:
                Future<?> uploadFuture = uploadingTaskForChatHashMap.get(chatId);
                if(uploadFuture != null) {
                    Log.d(TAG, "cancel (line 140): " + chatId);
                    uploadFuture.cancel(true);
                }
                break;
            case FileDWorker.DOWNLOAD:
                if(downloadFileFuture != null)
                    downloadFileFuture.cancel(true);
                break;
            case FileDWorker.DOWNLOAD_IMAGE:
                if(downloadImageFuture != null)
                    downloadImageFuture.cancel(true);
                break;
            case FileDWorker.THUMBNAIL:
                if(thumbnailFuture != null)
                    thumbnailFuture.cancel(true);
                break;
            default:
                break;
        }
    }
    /**
     * Acts on the latest message upload or download Future. Other types are ignored, and a null
     * Future, when nothing has been submitted yet, is skipped.
     */
    public void cancelForMsg(int workerType) {

        switch (workerType) {
            case FileDWorker.UPLOAD:
                if(uploadingTaskForMsg != null)
                    uploadingTaskForMsg.cancel(true);
                break;
            case FileDWorker.DOWNLOAD:
                if(downloadFileForMsgFuture != null)
                    downloadFileForMsgFuture.cancel(true);
                break;
            default:
                break;
        }
    }

    /**
     * shutdown lets already queued transfers finish, but afterwards every submit throws
     * RejectedExecutionException. The shared instance keeps these executors, so no transfer method
     * works after this call.
     */
    @Deprecated
    public void releaseService() {
        Log.d(TAG, "releaseService (line 141): release Service");
        uploadPoolExecutor.shutdown();
        downloadPoolExecutor.shutdown();
        imageDownloadPoolExecutor.shutdown();
        thumbnailPoolExecutor.shutdown();
    }


    /**
     * Chat workers and message workers are told apart by their runtime class. A worker that
     * matches neither, or an unmatched workerType, is not submitted.
     */
    private void runTask(FileDWorker worker, int workerType, boolean background) {

        if(worker instanceof FileDWorker.FileDforChatWorker)
        {
            Log.d(TAG, "runTask: worker for chat");
            switch (workerType) {
                case FileDWorker.UPLOAD:
                case FileDWorker.REUPLOAD:
                    // submit returns immediately, and the returned Future becomes the map value
                    // for this chat id, replacing any earlier upload for the same chat.
                    uploadingTaskForChatHashMap.put(
                            ((FileDWorker.FileDforChatWorker) worker).getChatId(),
                            uploadPoolExecutor.submit(worker));
                    break;
                case FileDWorker.DOWNLOAD:
                    // A background download shares the single thumbnail thread, so it waits behind
                    // queued thumbnails and never blocks foreground downloads.
                    if(background)
                        thumbnailFuture = thumbnailPoolExecutor.submit(worker);
                    else
                        downloadFileFuture = downloadPoolExecutor.submit(worker);
                    break;
                case FileDWorker.DOWNLOAD_IMAGE:
                    // The cancel runs only for background requests. Cancelling a Future that has
                    // already completed has no effect.
                    if(downloadImageFuture != null && background) {
                        downloadImageFuture.cancel(true);   // 작업 안 된 것은 취소함
                    }
                    downloadImageFuture = imageDownloadPoolExecutor.submit(worker);
                    break;
                case FileDWorker.THUMBNAIL:
                    final long chatId = ((FileDWorker.FileDforChatWorker) worker).getChatId();
                    final Future<?> th;
                    // The check, submit and add happen under one lock, so two concurrent requests
                    // for the same chat id cannot both submit. The THUMBNAIL branch keeps its
                    // Future in a local variable, not in thumbnailFuture.
                    synchronized (downloadingTaskHashSet) {
                        if(downloadingTaskHashSet.contains(chatId))
                            return;
                        th = thumbnailPoolExecutor.submit(worker);
                        downloadingTaskHashSet.add(chatId);
                    }

                    // The watcher thread blocks on get() so the caller is not blocked. It removes
                    // the chat id when the thumbnail task ends in any way, which lets a later
                    // thumbnail request for that chat through again.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                th.get();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                            } finally {
                                synchronized (downloadingTaskHashSet) {
                                    downloadingTaskHashSet.remove(chatId);
                                }
                            }
                        }
                    }).start();
                    break;
                default:
                    break;
            }
        } else if (worker instanceof FileDWorker.FileDforMsgWorker)
        {
            Log.d(TAG, "runTask: worker for message");
            switch (workerType) {

                case FileDWorker.UPLOAD:
                    // This shares the upload thread with chat uploads, so a message upload waits
                    // until every chat upload queued before it has finished.
                    uploadingTaskForMsg = uploadPoolExecutor.submit(worker);
                    break;
                case FileDWorker.DOWNLOAD:
                    // Message downloads keep their own Future, so cancelForMsg(2000) acts on the
                    // latest message download and cancel(…, 2000) on the latest chat download.
                    downloadFileForMsgFuture = downloadPoolExecutor.submit(worker);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * The returned initializer runs initChannel for each new connection, so every channel gets a
     * fresh handler that captures this call's arguments. Unmatched worker types yield null.
     */
    private ChannelHandler selectSocketChannelHandlerForChat(final Context context, final long chatId,final long roomId,
                                                             final FileMsg fileMsg, final long fileLength, final boolean isOut, final int fileType, final int workerType, final Uri uri) {
        switch (workerType) {
            case FileDWorker.UPLOAD:
            case FileDWorker.REUPLOAD:
                if (isSecretType(fileType)) {
                    return new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) throws Exception {
                            // PacketDecoder comes first in the pipeline, so inbound bytes pass
                            // through it before reaching the transfer handler.
                            ch.pipeline().addLast(new PacketDecoder(),
                                    new EncFileUploadHandler(context, chatId, roomId, uri, fileMsg, workerType, fileType));
                        }
                    };
                } else {
                    return new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) throws Exception {
                            ch.pipeline().addLast(new PacketDecoder(),
                                    new FileUploadHandler(context, chatId, roomId, uri, fileMsg, workerType, fileType));
                        }
                    };
                }
            case FileDWorker.DOWNLOAD:
            case FileDWorker.DOWNLOAD_IMAGE:
            case FileDWorker.THUMBNAIL:
                if (isSecretType(fileType)) {
                    return new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) throws Exception {
                            ch.pipeline().addLast(new PacketDecoder(),
                                    new EncFileDownloadHandler(context, chatId, roomId, fileMsg, workerType, fileLength, fileType));
                        }
                    };
                } else {
                    return new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) throws Exception {
                            ch.pipeline().addLast(new PacketDecoder(),
                                    new FileDownloadHandler(context, chatId, roomId, fileMsg, workerType, fileLength, fileType));
                        }
                    };
                }

            default:
                break;
        }
        // Reached only for worker types outside the five cases above; the worker is then built
        // with a null handler.
        return null;
    }

    /**
     * fileKey is the fileNum passed by the callers. Upload ignores size and localFileName, and
     * download ignores uriList.
     */
    private ChannelHandler selectSocketChannelHandlerForMsg(final Context context, final int fileKey, final List<Uri> uriList,
                                                            final int size, final String localFileName, final int workerType) {

        switch (workerType) {
            case FileDWorker.UPLOAD:
                return new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) throws Exception {
                        ch.pipeline().addLast(new PacketDecoder(),
                                new FileUploadForMsgHandler(context, fileKey, uriList));
                    }
                };
            case FileDWorker.DOWNLOAD:
                return new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) throws Exception {
                        ch.pipeline().addLast(new PacketDecoder(),
                                new FileDownloadForMsgHandler(context, fileKey, size, localFileName));
                    }
                };
            default:
                break;
        }
        return null;
    }


    /**
     * 파일의 존재 여부를 확인..
     * @param fileName COOLCHAT_FILE_PATH 폴더 안에서 확인할 파일 이름
     */
    public boolean isFileExist(String fileName) {
        // The name is appended with no separator, so this relies on COOLCHAT_FILE_PATH ending in
        // one; for example, "a.pdf" checks COOLCHAT_FILE_PATH + "a.pdf".
        return new File(FileDWorker.COOLCHAT_FILE_PATH + fileName).exists();
    }

    /**
     * 이어받기 가능 여부...
     * 다운로드가 완료되지 않은 파일은 .download라는 접미사가 붙은 파일이 COOLCHAT_FILE_PATH 폴더에 있는지로 확인.
     */
    public boolean isDownloadResumable(String filename) {
        // For example, "a.pdf" is resumable when COOLCHAT_FILE_PATH + "a.pdf.download" exists.
        return new File(FileDWorker.COOLCHAT_FILE_PATH + filename + ".download").exists();
    }


    public boolean isFileDownloadingInMsg(String fileName) {
        // The list is non-null once the constructor has run. The answer is true from downloadInMsg
        // until one of the three receiver broadcasts removes the name.
        if(mDownloadingFilesInMessage != null)
            return mDownloadingFilesInMessage.contains(fileName);
        return false;
    }


    /**
     * The same receiver object is registered on every call, so unregisterDownloadInMsgReceiver
     * must be called on this instance with a matching context.
     */
    public void registerDownloadInMsgReceiver(Context context) {
        Log.d(TAG, "registerDownloadInMsgReceiver: ");
        IntentFilter filter = new IntentFilter();
        filter.addAction("kr.pelvomex.k_messenger.onDownloadForMsgCanceled");
        filter.addAction("kr.pelvomex.k_messenger.onDownloadForMsgFinish");
        filter.addAction("kr.pelvomex.k_messenger.onDownloadForMsgError");

        context.registerReceiver(mDownloadInMsgReceiver, filter);
    }
    public void unregisterDownloadInMsgReceiver(Context context) {
        Log.d(TAG, "unregisterDownloadInMsgReceiver: ");
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException; it
            // is caught here and only printed.
            context.unregisterReceiver(mDownloadInMsgReceiver);
        } catch (Exception e) { e.printStackTrace(); }
    }


    // 파일 타입 3, 4는 비밀 파일(암호화 핸들러 사용)
    private boolean isSecretType(int fileType) {
        // Any other value, including unknown types, selects the plain FileUploadHandler or
        // FileDownloadHandler.
        return fileType == FileDWorker.TYPE_SECRET_CHAT || fileType == FileDWorker.TYPE_SECRET_MESSAGE;
    }

    /**
     * Each action removes the file name from mDownloadingFilesInMessage so a later downloadInMsg
     * for the same file can be tracked again. Only the cancel action also stops a transfer and
     * clears a notification.
     */
    private BroadcastReceiver mDownloadInMsgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String filename = intent.getStringExtra("fileName");
            String action = intent.getAction();
            Log.d(TAG, "DownloadInMsgReceiver - onReceive  action=" + action + ", filename=" + filename);
            // 취소되었을 경우
            if(action.equals("kr.pelvomex.k_messenger.onDownloadForMsgCanceled")) {
                // This cancels the latest message download Future, whichever file it belongs to,
                // and not a task looked up by filename.
                FileDService.this.cancelForMsg(FileDWorker.DOWNLOAD);
                FileDService.this.mDownloadingFilesInMessage.remove(filename);
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The notification is cancelled by filename.hashCode(), so the fileName extra must
                // be present on cancel broadcasts. The download itself is stopped through the
                // message download Future.
                nm.cancel(filename.hashCode());
            } else if(action.equals("kr.pelvomex.k_messenger.onDownloadForMsgFinish")) {
                // Finish and error only end tracking. The partial file, if any, is left for
                // isDownloadResumable to find.
                FileDService.this.mDownloadingFilesInMessage.remove(filename);
            } else if(action.equals("kr.pelvomex.k_messenger.onDownloadForMsgError")) {
                FileDService.this.mDownloadingFilesInMessage.remove(filename);
            }
        }
    };

}
