/*
 * Sends a ping packet on the stored channel context each time it runs; the download handler
 * schedules it at a fixed delay after authentication.
 */
package kr.pelvomex.k_messenger.socket.file.handler;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import kr.pelvomex.k_messenger.socket.file.packet.data.FilePingpongReq;

public class FileHeartbeatTask implements Runnable {

    ChannelHandlerContext ctx;

    public FileHeartbeatTask(ChannelHandlerContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public void run() {

        ByteBuf req = FilePingpongReq.create();
        ctx.writeAndFlush(req);
    }
}
