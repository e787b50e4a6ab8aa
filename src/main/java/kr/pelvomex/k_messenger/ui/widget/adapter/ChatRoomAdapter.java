/*
 * Binds chat rows from a cursor to per-type message views and tracks how far the user has read.
 * getViewType maps each row's type and sender to a row type, newView builds the matching
 * IMsgHolder and stores it as the view's tag, and bindView reuses that tag to fill the row, apply
 * search highlighting, toggle the date separator and bookmark marker, and schedule a read report.
 * The search word, search mode and bookmark chat id are set from outside and read on every bind,
 * so a change shows only as rows are rebound. Read reports are debounced on a main-thread Handler
 * and delivered to ChatRoomActivity.
 */
package kr.pelvomex.k_messenger.ui.widget.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.activity.ChatRoomActivity;
import kr.pelvomex.k_messenger.db.model.ChatMsg;
import kr.pelvomex.k_messenger.model.response.Chat.ChatData;
import kr.pelvomex.k_messenger.model.response.Chat.MemberInfo;
import kr.pelvomex.k_messenger.model.response.Chat.RoomInfo;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import kr.pelvomex.k_messenger.ui.widget.viewholders.IMsgHolder;
import kr.pelvomex.k_messenger.ui.widget.viewholders.InviteMsgHolder;
import kr.pelvomex.k_messenger.ui.widget.viewholders.LeaveMsgHolder;
import kr.pelvomex.k_messenger.ui.widget.viewholders.RecvFileHolder;
import kr.pelvomex.k_messenger.ui.widget.viewholders.RecvMsgHolder;
import kr.pelvomex.k_messenger.ui.widget.viewholders.RecvStickerHolder;
import kr.pelvomex.k_messenger.ui.widget.viewholders.SearchTargetHolder;
import kr.pelvomex.k_messenger.ui.widget.viewholders.SendFileHolder;
import kr.pelvomex.k_messenger.ui.widget.viewholders.SendMsgHolder;
import kr.pelvomex.k_messenger.ui.widget.viewholders.SendStickerHolder;
import kr.pelvomex.k_messenger.util.ChatUtils;

/*채팅 데이터를 보여주기 위한 CursorAdapter 입니다.
* Multi ViewHolder 형태입니다.
* 채팅시 사용자가 요청한 데이터는 음수이고 이를 ViewHolder에 지정된 속성값을 변경해서 처리합니다.
* */
public class ChatRoomAdapter extends CursorAdapter {

    private final int REQUEST_LOST_TALKLOG_LIMIT = 10;

    private String mSearchWord;
    private boolean isSearchMode;
    private Handler mHandler;
    private Runnable mTalkUpdateLastChatRunnable;
    /**
     * Highest chat id already scheduled as read. It starts from the current user's entry in
     * memberInfoHashMap and is raised only by requestTalkUpdateLastChat, so binding a row at or
     * below it never schedules another report.
     */
    private long latestGetChatId = 0;
    private HashMap<Long, MemberInfo> memberInfoHashMap;

    private Context mContext = null;
    private long bookmarkChatId;
    private RoomInfo roomInfo;

    /**
     * ListView sizes its recycling pools from getViewTypeCount, so every value returned by
     * getItemViewType has to lie in 0 to VIEW_TYPE_COUNT - 1.
     */
    public static final int VIEW_TYPE_COUNT = 8;
    private HashSet<Long> lostChatMsgSet = new HashSet<>();

    public ChatRoomAdapter(Context context, Cursor c, boolean autoRequery, HashMap<Long, MemberInfo> memberInfoHashMap, RoomInfo roomInfo) {
        super(context, c, autoRequery);
        // 초기화 과정
        mContext = context;
        // Bound to the main looper so the delayed read report runs on the UI thread, where the
        // activity call is made.
        mHandler = new Handler(Looper.getMainLooper());
        this.memberInfoHashMap = memberInfoHashMap;
        // Requires memberInfoHashMap to hold an entry for the logged-in user's key; without it get
        // returns null and the constructor throws.
        latestGetChatId = memberInfoHashMap.get(GlobalSharedPreference.getUserKey(context)).getLastGetChatKey();
        this.roomInfo = roomInfo;
    }

    /*
     * 메시지 타입을 행 타입으로 변환한다.
     * 0: 보낸 메시지, 1: 받은 메시지, 2: 초대, 3: 퇴장,
     * 4: 보낸 파일, 5: 받은 파일, 6: 보낸 스티커, 7: 받은 스티커
     * */
    public int getViewType(int msgType, long senderKey) {
        int type;
        // The sender decides the side. A TYPE_MESSAGE row whose sender is the current user becomes
        // TYPE_SEND, and the same row from anyone else becomes TYPE_RECEIVE. Invite and leave rows
        // ignore the sender.
        switch (msgType) {
            case ChatData.TYPE_MESSAGE:
            case ChatData.TYPE_LONG_MESSAGE: {
                type = ChatUtils.isMine(senderKey) ? ChatMsg.TYPE_SEND : ChatMsg.TYPE_RECEIVE;
                break;
            }
            case ChatData.TYPE_STICKER:
                type = ChatUtils.isMine(senderKey) ? ChatMsg.TYPE_SEND_STICKER : ChatMsg.TYPE_RECEIVE_STICKER;
                break;
            case ChatData.TYPE_INVITE:
                type = ChatMsg.TYPE_INVITE;
                break;
            case ChatData.TYPE_LEAVE:
                type = ChatMsg.TYPE_LEAVE;
                break;
            case ChatData.TYPE_FILE:
                type = ChatUtils.isMine(senderKey) ? ChatMsg.TYPE_SEND_FILE : ChatMsg.TYPE_RECEIVE_FILE;
                break;
            case ChatData.TYPE_TEMP_MSG:
                // 전송 중인 메시지
                type = ChatMsg.TYPE_SEND;
                break;
            case ChatData.TYPE_TEMP_FILE:
                // 전송 중인 파일
                type = ChatMsg.TYPE_SEND_FILE;
                break;
            // Unknown message types pass through unchanged, so they match a layout only if they
            // already equal one of the ChatMsg row types.
            default:
                type = msgType;
                break;
        }
        return type;
    }

    public int getItemViewType(int position) {
        // getItem moves the adapter's cursor to position, so the two column reads below come from
        // that row.
        Cursor c = (Cursor) getItem(position);
        return getViewType(c.getInt(getCursor().getColumnIndexOrThrow("type")), c.getLong(getCursor().getColumnIndexOrThrow("sender")));
    }

    public View newView(final Context context, Cursor cursor, ViewGroup viewGroup) {
        IMsgHolder holder;
        // The cursor handed in already sits on the row being created, so its position selects
        // which holder to build.
        switch(getItemViewType(cursor.getPosition())) {
            case ChatMsg.TYPE_INVITE:
                holder = new InviteMsgHolder(memberInfoHashMap);
                break;
            case ChatMsg.TYPE_LEAVE:
                holder = new LeaveMsgHolder(memberInfoHashMap);
                break;
            case ChatMsg.TYPE_SEND_FILE:
                holder = new SendFileHolder(context, memberInfoHashMap);
                break;
            case ChatMsg.TYPE_RECEIVE_FILE:
                holder = new RecvFileHolder(context, memberInfoHashMap);
                break;
            case ChatMsg.TYPE_SEND:
                holder = new SendMsgHolder(context, memberInfoHashMap);
                break;
            case ChatMsg.TYPE_RECEIVE:
                holder = new RecvMsgHolder(context, memberInfoHashMap);
                break;
            case ChatMsg.TYPE_SEND_STICKER:
                holder = new SendStickerHolder(context, memberInfoHashMap);
                break;
            case ChatMsg.TYPE_RECEIVE_STICKER:
                holder = new RecvStickerHolder(context, memberInfoHashMap);
                break;
            default:
                holder = null;
                break;
        }
        // Keeping the holder as the tag lets bindView reuse it when the ListView recycles this
        // view for another row of the same type.
        holder.getView().setTag(holder);
        return holder.getView();
    }

    public long getItemId(int position) {
        Cursor cursor = (Cursor)getItem(position);
        long chatId = 0;
        // An empty cursor yields id 0 instead of reading a column.
        if (cursor.getCount() > 0) {
            chatId = cursor.getLong(cursor.getColumnIndexOrThrow("chatId"));
        }
        return chatId;
    }

    public void bindView(View view, Context context, Cursor cursor) {

        IMsgHolder holder = (IMsgHolder) view.getTag();

        holder.invalidateView(cursor);
        // Only holders that implement SearchTargetHolder highlight text. Outside search mode they
        // get an empty word, so a recycled view drops any earlier highlight.
        if (holder instanceof SearchTargetHolder) {
            if(isSearchMode) {
                ((SearchTargetHolder) holder).setSearchWord(mSearchWord);
                ((SearchTargetHolder) holder).setSearchMode(true);
            } else {
                ((SearchTargetHolder) holder).setSearchWord("");
                ((SearchTargetHolder) holder).setSearchMode(false);
            }
        }
        holder.invalidateView(cursor);

        long roomId = cursor.getLong(cursor.getColumnIndexOrThrow("roomId"));
        long chatId = cursor.getLong(cursor.getColumnIndexOrThrow("chatId"));
        cursor.getLong(cursor.getColumnIndexOrThrow("prevId"));
        cursor.getLong(getCursor().getColumnIndexOrThrow("sender"));
        int type = cursor.getInt(getCursor().getColumnIndexOrThrow("type"));

        // Compares this row's date with the row above. updateDateSeparator moves the shared cursor
        // and puts it back on the current row before it returns.
        updateDateSeparator(context, holder.getView(), cursor.getPosition(), cursor.getPosition() -1);


        // The marker shows only on the bookmarked row, and a bookmark id of 0 or below marks
        // nothing. Every other row hides it explicitly because its view may be a recycled
        // bookmarked one.
        if(chatId == bookmarkChatId && bookmarkChatId > 0) {
            addBookmark(holder.getView());
        } else {
            removeBookmark(holder.getView());
        }

        // Rows with a negative type, which isSendingMsg treats as messages still being sent, do
        // not schedule a read report.
        if(!isSendingMsg(type)) {
            requestTalkUpdateLastChat(roomId, chatId);
        }
    }

    /**
     * Negative values mark in-flight rows. Callers pass a row type here.
     */
    private boolean isSendingMsg(int chatId) {
        return chatId < 0;
    }

    /*
     * 이전 위치의 채팅 ID를 가져온다.
     * */
    public long getPrevId(int position, int rowId) {

        // Walks upward from position and returns the chat id of the nearest row above. When rowId
        // is negative, it also skips rows whose type is negative. Example: position 5 and rowId
        // -1, with rows 4 and 3 negative and row 2 not, returns row 2's chatId.
        int pos = position;
        long chatKey;
        int prevType;

        do {
            // Row 0 has nothing above it, so the result is 0.
            if (pos <= 0) {
                chatKey = 0;
                break;
            }

            Cursor prevCursor = (Cursor) getItem(pos-1);
            pos = prevCursor.getPosition();

            int idx = prevCursor.getColumnIndexOrThrow("chatId");
            chatKey = prevCursor.getLong(idx);
            prevType = prevCursor.getInt(prevCursor.getColumnIndexOrThrow("type"));
        } while (isSendingMsg(rowId) && isSendingMsg(prevType));
        // getItem moved the shared cursor, so it is returned to the original row for the caller.
        getCursor().moveToPosition(position);

        return chatKey;

    }

    /**
     * Shows the date header only when this row falls on a different calendar day from the row
     * above, judged in the device's default time zone.
     */
    private void updateDateSeparator(Context context, View view, int currentPosition, int previousPosition) {
        Cursor cursor = getCursor();
        cursor.moveToPosition(currentPosition);
        long createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("createdAt"));
        long previousCreatedAt;

        // The first row always shows its date.
        if(currentPosition == 0) {
            addDateSeparator(context, view, createdAt);
            return;
        }

        cursor.moveToPosition(previousPosition);
        if(previousPosition >= 0) {
            previousCreatedAt = cursor.getLong(cursor.getColumnIndexOrThrow("createdAt"));
        } else {
            // With no row above, the row is compared with itself, which hides the header.
            previousCreatedAt = createdAt;
        }

        Calendar currentTime = Calendar.getInstance();
        currentTime.setTimeInMillis(createdAt);
        Calendar previousTime = Calendar.getInstance();
        previousTime.setTimeInMillis(previousCreatedAt);

        // Both day-of-year and year are compared. Rows on day 45 of two different years still
        // count as different days.
        if(currentTime.get(Calendar.DAY_OF_YEAR) != previousTime.get(Calendar.DAY_OF_YEAR)
                || currentTime.get(Calendar.YEAR) != previousTime.get(Calendar.YEAR)) {
            addDateSeparator(context, view, createdAt);
        } else {
            removeDateSeparator(view);
        }
        // Restores the cursor so bindView keeps reading the current row.
        cursor.moveToPosition(currentPosition);
    }

    public void setBookmarkChatId(long bookmarkChatId) {
        this.bookmarkChatId = bookmarkChatId;
    }

    public long getBookmarkChatId() {
        return this.bookmarkChatId;
    }

    /**
     * Unlike removeDateSeparator this does no null check, so it assumes the row layout has
     * ll_date_separator with a tv_date inside.
     */
    public void addDateSeparator(Context context, View view, long createdAt) {
        String date = ChatUtils.getMsgDate(createdAt);
        LinearLayout llDateSeparator = (LinearLayout)view.findViewById(R.id.ll_date_separator);
        TextView tvDate = (TextView)llDateSeparator.findViewById(R.id.tv_date);
        tvDate.setText(date);
        llDateSeparator.setVisibility(View.VISIBLE);
    }

    public void removeDateSeparator(View view) {
        LinearLayout llDateSeparator = (LinearLayout)view.findViewById(R.id.ll_date_separator);
        // The null check lets layouts without a date header pass through.
        if(llDateSeparator != null) {
            llDateSeparator.setVisibility(View.GONE);
        }
    }

    public void addBookmark(View view) {
        LinearLayout llBookmark = (LinearLayout)view.findViewById(R.id.ll_bookmark);
        if (llBookmark != null) { llBookmark.setVisibility(View.VISIBLE); }
    }

    public void removeBookmark(View view) {
        LinearLayout llBookmark = (LinearLayout)view.findViewById(R.id.ll_bookmark);
        if (llBookmark != null) { llBookmark.setVisibility(View.GONE); }
    }

    public void requestTalkUpdateLastChat(long roomId, long chatId) {
        // Debounces read reports. Each newer chat id cancels the pending runnable and schedules a
        // new one a second later. Example: with latestGetChatId at 100, binding ids 101, 102 and
        // 103 within a second leaves one report, for 103.
        if(chatId > latestGetChatId) {

            if (mTalkUpdateLastChatRunnable != null) {
                mHandler.removeCallbacks(mTalkUpdateLastChatRunnable);
            }

            mTalkUpdateLastChatRunnable = new TalkUpdateLastChatRunnable(roomId, chatId);
            mHandler.postDelayed(mTalkUpdateLastChatRunnable, 1 * 1000);
            // The id is raised when the report is scheduled, not when it is sent, so a cancelled
            // or failed report is not retried for that id.
            latestGetChatId = chatId;
        }
    }

    public void setSearchMode(boolean isSearchMode) {
        this.isSearchMode = isSearchMode;
    }

    public boolean getSearchMode() {
        return this.isSearchMode;
    }

    public void setSearchWord(String word) {
        this.mSearchWord = word;
    }

    public String getSearchWord() {
        return this.mSearchWord;
    }

    /**
     * Packet(talkUpdateLastChat)를 날리기 위한 Runnable
     */
    class TalkUpdateLastChatRunnable implements Runnable {
        private long roomId;
        private long chatId;

        TalkUpdateLastChatRunnable(long roomId, long chatId) {
            this.roomId = roomId;
            this.chatId = chatId;
        }
        @Override
        public void run() {
            // When the delay expires, passes the captured room and chat ids to the hosting
            // ChatRoomActivity. Index and null errors there are only logged, so that report is
            // dropped.
            try {
                ((ChatRoomActivity)mContext).requestTalkUpdateLastChat(roomId, chatId);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }
}
