package kr.pelvomex.k_messenger.ui.widget.adapter;

/**
 * 방 정보가 변경되었을때 호출되는 리스너
 */
public interface OnRoomChanged {
	/**
	 * Carries no data, so listeners must read the room state themselves.
	 */
	public void onRoomChanged();
}
