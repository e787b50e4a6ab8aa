/*
 * Callback contract with one method, taking the id of a finished file transfer.
 */
package kr.pelvomex.k_messenger.socket.Interface;

public interface IFileManager {
    public void onFinishFileTransfer(long fileId);
}
