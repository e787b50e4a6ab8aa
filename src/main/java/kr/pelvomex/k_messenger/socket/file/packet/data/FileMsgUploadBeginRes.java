/*
 * Declares an empty type with no fields or methods of its own.
 */
package kr.pelvomex.k_messenger.socket.file.packet.data;

public class FileMsgUploadBeginRes {
}
