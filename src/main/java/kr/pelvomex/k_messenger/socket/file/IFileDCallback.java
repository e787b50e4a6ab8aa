/*
 * Single-method callback for reporting a finished file transfer by chat id.
 */
package kr.pelvomex.k_messenger.socket.file;

public interface IFileDCallback {
	
    public void onFinish(long chatId);

}
