/*
 * Netty inbound handler that gives each newly active channel AUTH_TIMEOUT milliseconds to
 * authenticate. On channelActive it schedules one task on the channel's executor; when the task
 * runs it checks the shared session id in LocalDataManager and either removes itself from the
 * pipeline or closes the channel and posts a ReconnectionEvent on the default EventBus. Removing
 * the handler triggers handlerRemoved, which cancels the pending task. Reads pass straight
 * through, so the handler never alters the data stream.
 */
package kr.pelvomex.k_messenger.socket.chat.packet;

import android.util.Log;

import de.greenrobot.event.EventBus;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import kr.pelvomex.k_messenger.application.LocalDataManager;
import kr.pelvomex.k_messenger.event.Chat.ReconnectionEvent;

public class AuthTimeoutHandler extends ChannelInboundHandlerAdapter {
    public static String TAG = "AuthTimeoutHandler";

    /**
     * Delay in milliseconds before the auth check; it is a non-final static, so a change applies
     * to every handler scheduled afterward.
     */
    private static int AUTH_TIMEOUT = 1000;
    /**
     * Attempts counted in LocalDataManager before ReconnectionEvent(true) is posted instead of
     * ReconnectionEvent(false).
     */
    private static int RECONNECT_TOTAL_COUNT = 30;

    /**
     * Pending check, null before channelActive and after destroy; volatile so a write on one
     * thread is seen on another.
     */
    private volatile ScheduledFuture<?> timeout;

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        Log.d(TAG, "channelActive: ");
        super.channelActive(ctx);
        initialize(ctx);
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        Log.d(TAG, "handlerRemoved: ");
        super.handlerRemoved(ctx);
        destroy();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Forwards every inbound message unchanged; this handler only reacts to timing.
        ctx.fireChannelRead(msg);
    }

    /**
     * Any non-null session id counts as authenticated; its value is not checked.
     */
    public boolean isAuthSuccess() {
        if (LocalDataManager.getMemSocketSessionId() != null)
            return true;
        return false;
    }

    private void initialize(ChannelHandlerContext ctx) {
        Log.d(TAG, "initialize: ");
        // Scheduled on the channel's own executor, so the task runs on the same event loop that
        // handles this channel's events.
        this.timeout = ctx.executor().schedule(new AuthTimeoutTask(ctx), AUTH_TIMEOUT, TimeUnit.MILLISECONDS);
    }

    private void removeThisHandler(ChannelHandlerContext ctx) {
        Log.d(TAG, "removeThisHandler: ");
        ctx.pipeline().remove(this);
    }

    private void destroy() {
        Log.d(TAG, "destroy: ");
        if (this.timeout != null) {
            // cancel(false) leaves an already running task alone, which matters because the task
            // itself calls removeThisHandler and so reaches destroy from inside run.
            timeout.cancel(false);
            timeout = null;
        }
    }

    private void retryConnect(ChannelHandlerContext ctx) {
        Log.i(TAG, "retryConnect :: recon_cnt=" + LocalDataManager.getTryReconnCnt());
        ctx.close();
        // Trace with the limit of 30: a count of 29 is raised to 30 and ReconnectionEvent(false)
        // is posted; the next timeout sees 30, posts ReconnectionEvent(true) and leaves the count
        // at 30, so each later timeout posts true again; a count above 30 posts nothing.
        if (LocalDataManager.getTryReconnCnt() < RECONNECT_TOTAL_COUNT) {
            LocalDataManager.setTryReconnCnt(LocalDataManager.getTryReconnCnt()+1);
            EventBus.getDefault().post(new ReconnectionEvent(false));
        } else if (LocalDataManager.getTryReconnCnt() == RECONNECT_TOTAL_COUNT) {
            EventBus.getDefault().post(new ReconnectionEvent(true));
        }
    }

    private final class AuthTimeoutTask implements Runnable {

        private final ChannelHandlerContext ctx;

        AuthTimeoutTask(ChannelHandlerContext ctx) {
            this.ctx = ctx;
        }

        @Override
        public void run() {
            Log.d(TAG, "AuthTimeoutTask - run::  recon_cnt="+ LocalDataManager.getTryReconnCnt());
            // A channel that closed before the timeout needs no retry, so the handler only removes
            // itself.
            if (ctx.channel().isOpen()) {
                if (isAuthSuccess()) {
                    removeThisHandler(ctx);
                } else {
                    retryConnect(ctx);
                }
            } else {
                removeThisHandler(ctx);
            }
        }
    }

}
