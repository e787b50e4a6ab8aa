/*
 * Extends FileInfo with a display name and a chat id. An unset display name reads back as "", and
 * an unset chat id stays -1. The sender name field is marked deprecated.
 */
package kr.pelvomex.k_messenger.activity.attach.file;

public class FileBoxInfo extends FileInfo{
	public static final String TAG = "FileBoxInfo";
	
	private String fileDisplayName = null;
	private long chatId = -1;
	@Deprecated private String senderName = null;

	public FileBoxInfo(){
		super();
	}
	
	public void setFileDisplayName(String fileDisplayName) {
		this.fileDisplayName = fileDisplayName;
	}
	
	public String getFileDisplayName() {
		return this.fileDisplayName == null ? "" : fileDisplayName;
	}
	
	public void setChatId(long chatId) {
		this.chatId = chatId;
	}

	public long getChatId() {
		return this.chatId;
	}
	
	@Deprecated
	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}
	
	@Deprecated
	public String getSenderName() {
		return this.senderName;
	}
}
