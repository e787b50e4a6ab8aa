/*
 * Static helpers for the chat client. Connecting builds an Auth from values stored in shared
 * preferences and hands it to ChattingService. Room members travel as a pipe-delimited
 * "|enterId|memberKey|name|" string: getMemberInfoList parses it, callers change the list, and
 * serializeMemberInfo writes it back, leaving out entries whose in-member flag is 0. Message text
 * is packed as UTF-8, then Deflate, then Base64, and unpacked in reverse. The rest formats chat
 * times, checks upload sizes against the network type, styles search hits and member names, and
 * converts times to and from GMT strings.
 */
package kr.pelvomex.k_messenger.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Base64;
import android.util.Log;

import com.google.common.base.Strings;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.activity.ChatRoomActivity;
import kr.pelvomex.k_messenger.application.CoolchatDef;
import kr.pelvomex.k_messenger.application.GlobalApplication;
import kr.pelvomex.k_messenger.application.LocalDataManager;
import kr.pelvomex.k_messenger.db.helper.DatabaseHelper;
import kr.pelvomex.k_messenger.db.model.Member;
import kr.pelvomex.k_messenger.model.request.Auth;
import kr.pelvomex.k_messenger.model.response.Chat.MemberInfo;
import kr.pelvomex.k_messenger.model.response.Chat.StickerData;
import kr.pelvomex.k_messenger.model.response.File.FileMsg;
import kr.pelvomex.k_messenger.model.response.ResMessage;
import kr.pelvomex.k_messenger.service.ChattingService;
import kr.pelvomex.k_messenger.socket.file.FileDWorker;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import kr.pelvomex.k_messenger.ui.widget.dialog.DialogManager;

import org.apache.commons.lang3.StringUtils;

public class ChatUtils {

    public static final String COOLCHAT_PACHAGE_NAME = "kr.pelvomex.k_messenger";
    /**
     * Shared formatter that writes the am/pm marker and a 12-hour clock; formatChatListTime uses
     * it only for timestamps from today.
     */
    private static final SimpleDateFormat chatListDateFormatter = new SimpleDateFormat("a h:mm");
    /**
     * The milliseconds and the "Z" are literal text, so formatting always writes ".000Z" and
     * parsing only accepts input that contains ".000Z"; both GMT helpers set the GMT zone before
     * use.
     */
    private static final String UPLOAD_FORMATTER = "yyyy-MM-dd'T'HH:mm:ss.000'Z'";
    /**
     * Stays -1 until setInRoomKey is called; it has package access, so code in this package can
     * also read or write it directly.
     */
    static long inRoomKey = -1;
    public static ChatRoomActivity chatroomActivity;

    public static void connectChatServer(ChattingService chattingService, boolean isManual) {
        // Only manual connects reset the reconnect try counter to 0; automatic reconnect attempts
        // leave it untouched so it keeps counting.
        if(isManual){
            LocalDataManager.setTryReconnCnt(0);
        }

        String encryptType = GlobalSharedPreference.getEncryptType(GlobalApplication.INSTANCE);
        String id = GlobalSharedPreference.getUserId(GlobalApplication.INSTANCE);
        String companyCode = GlobalSharedPreference.getEnterpriseCode(GlobalApplication.INSTANCE);
        String password = GlobalSharedPreference.getPassword(GlobalApplication.INSTANCE);
        // The stored password is digested with the stored encrypt type, and Auth is given that
        // same type next to the digest.
        password = CommonUtils.getDigestString(encryptType, password);
        Auth auth = new Auth(companyCode, id, GlobalSharedPreference.getEncryptType(GlobalApplication.INSTANCE),
                password, GlobalSharedPreference.getDeviceType(GlobalApplication.INSTANCE));
        chattingService.connect(auth, GlobalSharedPreference.getChatServerUrl(GlobalApplication.INSTANCE));
        Log.d("ChatUtils", "connectChatServer (line 57): try connect chat server");
    }

    public static void disconnectChatServer(ChattingService chattingService) {
        chattingService.disconnect();
        Log.d("ChatUtils", "disconnectChatServer (line 62): try disconnect chat server");
    }

    public static boolean isBackground() {
        // True when the top activity of the first running task belongs to a package other than
        // COOLCHAT_PACHAGE_NAME.
        return !((ActivityManager.RunningTaskInfo) ((ActivityManager) GlobalApplication.INSTANCE
                .getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0)).topActivity.getPackageName().equals(COOLCHAT_PACHAGE_NAME);
    }

    /**
     * @return the inRoomKey
     */
    public static long getInRoomKey() {
        return inRoomKey;
    }

    /**
     * @param inRoomKey the inRoomKey to set
     */
    public static void setInRoomKey(long inRoomKey) {
        ChatUtils.inRoomKey = inRoomKey;
    }

    /**
     * 작성자 == 나
     */
    public static boolean isMine(long writerKey) {
        return GlobalSharedPreference.getUserKey(GlobalApplication.INSTANCE) == writerKey;
    }

    /**
     * Parses "|10|200|Kim|11|201|Lee|": dropping the leading '|' and splitting gives six tokens,
     * because split drops the trailing empty string, and these become two MemberInfo entries. Any
     * exception stops parsing and returns the entries built so far, so null or empty input returns
     * an empty list.
     */
    public static ArrayList<MemberInfo> getMemberInfoList(String memberInfoString) {
        ArrayList<MemberInfo> memberInfoList = new ArrayList<>();
        try {
            // 맨 첫번째 구분자 | 를 없앤다
            memberInfoString = memberInfoString.substring(1, memberInfoString.length());
            String[] memberInfoes = memberInfoString.split("\\|");

            // Steps three tokens per member; if the token count is not a multiple of three, the
            // last group's index throws and is caught.
            for (int i = 0; i < memberInfoes.length; i += 3) {
                long enterId = Long.valueOf(memberInfoes[i]);
                long memberKey = Long.valueOf(memberInfoes[i + 1]);
                String memberName = memberInfoes[i + 2];
                memberInfoList.add(new MemberInfo(enterId, memberKey, memberName));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return memberInfoList;
    }

    /**
     * Writes only the names of members whose in-member flag is non-zero and always ends with '|',
     * so an empty list yields "|".
     */
    public static String serializeMemberInfoOnlyName(List<MemberInfo> memberInfoList) {
        StringBuilder builder = new StringBuilder();
        for (MemberInfo memberInfo : memberInfoList) {
            if (memberInfo.getIsInMember() != 0) {
                builder.append("|");
                builder.append(memberInfo.getMemberName());
            }
        }
        builder.append("|");
        return builder.toString();
    }

    /**
     * Writes the layout getMemberInfoList reads, e.g. "|10|200|Kim|"; members whose flag is 0 are
     * left out, which is how removals take effect.
     */
    public static String serializeMemberInfo(List<MemberInfo> memberInfoList) {
        StringBuilder builder = new StringBuilder();
        for (MemberInfo memberInfo : memberInfoList) {
            if (memberInfo.getIsInMember() != 0) {
                builder.append("|");
                builder.append(String.valueOf(memberInfo.getEnterId()));
                builder.append("|");
                builder.append(String.valueOf(memberInfo.getMemberKey()));
                builder.append("|");
                builder.append(memberInfo.getMemberName());
            }
        }
        builder.append("|");
        return builder.toString();
    }

    /**
     * Adds members with no duplicate check, so a member who is already present appears twice in
     * the result.
     */
    public static String bulkAddMemberToSerializedString(String memberInfos, List<MemberInfo> added) {
        List<MemberInfo> memberInfoList = getMemberInfoList(memberInfos);
        for (MemberInfo addedMemberInfo : added) {
            memberInfoList.add(addedMemberInfo);
        }
        return serializeMemberInfo(memberInfoList);
    }

    /**
     * Clears the flag on every entry with the same member key so serializeMemberInfo drops them;
     * with no match, the same members come back.
     */
    public static String removeMemberToSerializedString(String memberInfos, MemberInfo removedMemberInfo) {
        List<MemberInfo> memberInfoList = getMemberInfoList(memberInfos);
        for (MemberInfo memberInfo : memberInfoList) {
            if (memberInfo.getMemberKey() == removedMemberInfo.getMemberKey()) {
                memberInfo.setIsInMember(0);
            }
        }
        return serializeMemberInfo(memberInfoList);
    }

    /**
     * Picks the label by age: a time after today's midnight gets a clock time, a time within the
     * last 48 hours gets "yesterday", "two days ago" or a relative span, and anything older gets a
     * date.
     */
    public static String formatChatListTime(long timeInMillis) {
        Calendar todayCalTimeToZero = Calendar.getInstance();
        todayCalTimeToZero.set(Calendar.HOUR_OF_DAY, 0);
        todayCalTimeToZero.set(Calendar.MINUTE, 0);
        todayCalTimeToZero.set(Calendar.SECOND, 0);
        todayCalTimeToZero.set(Calendar.MILLISECOND, 0);

        Calendar rangeCalendar = Calendar.getInstance(TimeZone.getDefault());
        rangeCalendar.setTime(todayCalTimeToZero.getTime());
        rangeCalendar.setTimeInMillis(timeInMillis);

        Calendar yesterdayCal = Calendar.getInstance();
        // This is the current moment minus two days, not a midnight, so the middle branch covers
        // everything back to exactly 48 hours ago.
        yesterdayCal.add(Calendar.DATE, -2); // 2일전

        if (rangeCalendar.after(todayCalTimeToZero)) {
            return chatListDateFormatter.format(timeInMillis);
        } else if (rangeCalendar.after(yesterdayCal)) {
            // A ceiling division of the gap to midnight in whole days. A message at 22:00
            // yesterday is 2 h before midnight, and (2 h + 24 h − 1 ms) / 24 h = 1. A message at
            // 10:00 two days ago is 38 h back and gives 2. A message at exactly midnight is not
            // after midnight, so it reaches here with index 0.
            int dateIdx = (int) ((todayCalTimeToZero.getTimeInMillis() - timeInMillis + DateUtils.DAY_IN_MILLIS - 1) / DateUtils.DAY_IN_MILLIS);
            if (dateIdx == 1) {
                return GlobalApplication.INSTANCE.getString(R.string.yesterday);
            } else if (dateIdx == 2) {
                return GlobalApplication.INSTANCE.getString(R.string.two_days_ago);
            } else {
                return DateUtils.getRelativeTimeSpanString(timeInMillis, todayCalTimeToZero.getTimeInMillis(),
                        DateUtils.DAY_IN_MILLIS).toString();
            }
        } else {
            // Older timestamps get a new formatter on each call.
            return new SimpleDateFormat("yyyy.MM.dd").format(rangeCalendar.getTime());
        }
    }

    /**
     * 메세지 리스트 아래 보여줄 시간 "yyyy.MM.dd HH:mm"
     */
    public static String formatMessageListTime(long timeInMillis) {
        return new SimpleDateFormat("yyyy.MM.dd HH:mm").format(timeInMillis);
    }

    /**
     * The weekday array is indexed with DAY_OF_WEEK − 1, so it needs seven entries starting with
     * Sunday, because Calendar.SUNDAY is 1.
     */
    public static String getMsgDate(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        int nYear = cal.get(Calendar.YEAR);
        // Calendar months start at 0, so 1 is added before formatting.
        int nMonth = cal.get(Calendar.MONTH) + 1;
        int nDay = cal.get(Calendar.DAY_OF_MONTH);
        String[] arrWeek = GlobalApplication.INSTANCE.getResources().getStringArray(R.array.day_of_the_week);
        String strWeek = arrWeek[cal.get(Calendar.DAY_OF_WEEK) - 1];
        return GlobalApplication.INSTANCE.getString(R.string.msg_time_format, nYear, nMonth, nDay, strWeek);
    }

    /**
     * Each non-empty token is read as a member key and resolved first from the local Member table,
     * then from currentMemberInfos. A token that is not numeric, or that neither source knows,
     * throws and is skipped without output.
     */
    public static String convertTokenToName(String keyToken, HashMap<Long, MemberInfo> currentMemberInfos) {
        String[] tokens = keyToken.split("\\|");
        StringBuilder builder = new StringBuilder();
        String name;
        Long senderKey;
        for (int i = 0; i < tokens.length; i++) {
            if (!Strings.isNullOrEmpty(tokens[i])) {
                try {
                    senderKey = Long.valueOf(tokens[i]);
                    List<Member> members = DatabaseHelper.getInstance().getMemberDao().queryForEq("key", senderKey);
                    if (members != null && members.size() > 0) {
                        name = members.get(0).getName();
                    } else {
                        name = currentMemberInfos.get(senderKey).getMemberName();
                    }
                    builder.append(name);
                    builder.append(", ");
                } catch (Exception e) {

                }
            }
        }
        // Removes the trailing ", " after the last name; if no token resolved, the result is "".
        return !Strings.isNullOrEmpty(builder.toString()) ? builder.toString().substring(0, builder.length() - 2) : "";
    }

    public static long convertLocalTimeToUTC(long localTime) {
        TimeZone tz = TimeZone.getDefault();
        // Subtracts the zone offset at that instant; in a zone at UTC+9 that is 32,400,000 ms.
        return localTime - tz.getOffset(localTime);
    }

    public static long convertUTCToLocalTime(long utcTime) {
        TimeZone tz = TimeZone.getDefault();
        return utcTime + tz.getOffset(utcTime);
    }

    /**
     * Malformed JSON is caught and the empty FileMsg created above is returned instead.
     */
    public static FileMsg parseToFileMsg(String message) {
        FileMsg fileMsg = new FileMsg();
        try {
            Gson gson = new Gson();
            // Guava's TypeToken is used here; Gson only needs the java.lang.reflect.Type it
            // yields.
            fileMsg = gson.fromJson(message, new TypeToken<FileMsg>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fileMsg;
    }

    /**
     * No catch here: malformed JSON throws to the caller.
     */
    public static StickerData parseToStickerData(String message) {
        Gson gson = new Gson();
        StickerData stickerData = gson.fromJson(message, new TypeToken<StickerData>() {
        }.getType());

        return stickerData;
    }

    /**
     * The output is zlib-format data from a default Deflater, drained 1 KB at a time into a stream
     * presized to the input length.
     */
    public static byte[] compressByteString(byte[] byteString) throws IOException {
        Deflater deflater = new Deflater();
        deflater.setInput(byteString);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(byteString.length);

        // Without finish() the deflater would keep waiting for more input and finished() would
        // never become true, so the loop would not end.
        deflater.finish();
        byte[] buffer = new byte[1024]; // Adjust if you want
        while (!deflater.finished()) {
            int count = deflater.deflate(buffer);
            outputStream.write(buffer, 0, count);
        }
        outputStream.close();
        byte[] output = outputStream.toByteArray();
        deflater.end();

        return output;
    }

    /**
     * Accepts zlib data such as the output of compress or compressByteString; a corrupt stream
     * makes inflate throw DataFormatException.
     */
    public static byte[] decompressByteString(byte[] byteString) throws IOException, DataFormatException {
        Inflater inflater = new Inflater();
        inflater.setInput(byteString);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(byteString.length);
        byte[] buffer = new byte[1024]; // Adjust if you want
        while (!inflater.finished()) {
            int count = inflater.inflate(buffer);
            // Zero bytes produced while the inflater needs input or a dictionary means the data
            // stopped short; throwing ends the loop, which would otherwise spin forever.
            if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                inflater.end();
                throw new DataFormatException("incomplete compressed data");
            }
            outputStream.write(buffer, 0, count);
        }
        outputStream.close();
        inflater.end();

        return outputStream.toByteArray();

    }

    /**
     * The stored transfer limit is in megabytes, so 10 becomes 10,485,760 bytes. On mobile data or
     * Wi-Fi a per-network cap from CoolchatDef also applies; other network types, or no network,
     * are checked only against the stored limit. Each rejection shows a toast naming the limit
     * that failed and returns false.
     */
    public static boolean checkFileMaxSize(long fileSize) {
        long maxSize = GlobalSharedPreference.getTransferLimit(GlobalApplication.INSTANCE) * 1024 * 1024;
        if (fileSize > maxSize) {
            DialogManager.showSimpleToast(
                    GlobalApplication.INSTANCE,
                    GlobalApplication.INSTANCE.getString(R.string.err_exceeded_max_size, CommonUtils.humanReadableByteCount(maxSize)));
            return false;
        } else {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) GlobalApplication.INSTANCE.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) { // 모바일 데이터망 연결
                // 최대 크기를 넘을 경우 업로드하지 않음
                if (fileSize > CoolchatDef.MOBILE_DATA_MAX_SIZE) {
                    DialogManager.showSimpleToast(
                            GlobalApplication.INSTANCE,
                            GlobalApplication.INSTANCE.getString(
                                    R.string.err_exceeded_max_size, CommonUtils.humanReadableByteCount(CoolchatDef.MOBILE_DATA_MAX_SIZE)));
                    return false;
                }
            } else if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) { // 와이파이 연결
                if (fileSize > CoolchatDef.WIFI_DATA_MAX_SIZE) {
                    DialogManager.showSimpleToast(
                            GlobalApplication.INSTANCE,
                            GlobalApplication.INSTANCE.getString(
                                    R.string.err_exceeded_max_size, CommonUtils.humanReadableByteCount(CoolchatDef.WIFI_DATA_MAX_SIZE)));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Room types 1, 2 and 3 map to the chat, secret chat and ad file types; any other value is
     * logged and gives −1.
     */
    public static int getFileType(int roomType) {
        int fileType;
        switch (roomType) {
            case 1:
                fileType = FileDWorker.TYPE_CHAT;
                break;
            case 2:
                fileType = FileDWorker.TYPE_SECRET_CHAT;
                break;
            case 3:
                fileType = FileDWorker.TYPE_AD;
                break;
            default:
                Log.e("ChatUtils", "getFileType (line 1931): 정의되지 않은 RoomType");
                fileType = -1;
                break;
        }
        return fileType;
    }

    /**
     * Matching ignores case. The caller must make sure data contains word, because otherwise
     * startIdx is −1 and setSpan rejects it.
     */
    public static Spannable highlightSearchWord(String data, String word) {
        int startIdx = data.toLowerCase().indexOf(word.toLowerCase());
        int endIdx = startIdx + word.length();

        Spannable spanText = new SpannableString(data);
        spanText.setSpan(new BackgroundColorSpan(Color.YELLOW), startIdx, endIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        int beforeIdx = endIdx;
        int found;
        // Later matches are searched in the rest of the text, and beforeIdx turns each offset
        // found there back into a position in data.
        String dataAfterFoundStr = data.substring(endIdx);
        while (dataAfterFoundStr.toLowerCase().contains(word.toLowerCase())) {
            found = dataAfterFoundStr.toLowerCase().indexOf(word.toLowerCase());
            spanText.setSpan(new BackgroundColorSpan(Color.YELLOW),
                    beforeIdx + found,
                    beforeIdx + found + word.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            beforeIdx += found + word.length();
            if (endIdx + found + word.length() >= data.length() - 1) {
                break;
            } else {
                dataAfterFoundStr = data.substring(beforeIdx);
            }
        }

        return spanText;
    }

    /**
     * Each "(...)" is drawn gray at 90% size. In "Kim (Sales), Lee", '(' is at 4 and ')' is at 10,
     * so the span is [4, 12) and also covers the comma after ')'.
     */
    public static SpannableStringBuilder getStyledMemberList(String memberListString) {
        SpannableStringBuilder builder = new SpannableStringBuilder(memberListString);
        int maxLength = memberListString.length();
        int startIdx = 0;
        int endIdx;
        while (true) {
            // The search starts one past startIdx, so on the first pass it begins at index 1 and a
            // '(' at position 0 is never styled.
            startIdx = memberListString.indexOf('(', startIdx + 1);
            if (startIdx == -1) {
                break;
            }
            endIdx = memberListString.indexOf(')', startIdx) + 2; // ')' 까지 스타일을 적용하도록 하기 위해 +2를 한다.
            // When no ')' follows, indexOf gives −1 and endIdx becomes 1, which is less than
            // startIdx, so the span runs to the end of the text.
            if (endIdx > maxLength || startIdx > endIdx) {
                endIdx = maxLength;
            }
            builder.setSpan(new ForegroundColorSpan(Color.rgb(143, 143, 143)),
                    startIdx, endIdx,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new RelativeSizeSpan(0.9f),
                    startIdx, endIdx,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    public static boolean isSecretRoom(int roomType) {
        // Type 2 is the same value getFileType maps to the secret chat file type.
        return roomType == 2;
    }

    /**
     * Names are listed in the order the query returns them, not the order of memberKeys; keys not
     * in the table are skipped, and a SQLException gives "".
     */
    public static String getMembersString(final List<Long> memberKeys) {
        try {
            List<Member> members = DatabaseHelper.getInstance().getMemberDao().queryBuilder().where().in("key", memberKeys).query();
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < members.size(); i++) {
                builder.append(members.get(i).getName());
                if (i < members.size() - 1) {
                    builder.append(", ");
                }
            }
            return builder.toString();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Parameter의 recipientStr --> ResMessage.Recipient 형식으로 parsing 한다
     */
    public static String getMembersString(String recipientStr) {
        Log.d("ChatUtils", "getMembersString: recipientStr -> " + recipientStr);
        try {
            Gson gson = new Gson();
            ResMessage.Recipient recipient = gson.fromJson(recipientStr, new TypeToken<ResMessage.Recipient>() {
            }.getType());
            StringBuilder builder = new StringBuilder();
            List<ResMessage.SimleMemInfo> re = recipient.getRe();
            for (int i = 0; i < re.size(); i++) {
                builder.append(re.get(i).n);
                if (i < re.size() - 1) {
                    builder.append(", ");
                }
            }
            return builder.toString();
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return "";
        } catch (NullPointerException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * compress msg
     */
    public static byte[] compress(byte[] msgByte) {
        Deflater deflater = new Deflater();
        deflater.setInput(msgByte);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(msgByte.length);

        deflater.finish();
        byte[] buffer = new byte[1024];
        while (!deflater.finished()) {
            int count = deflater.deflate(buffer);
            outputStream.write(buffer, 0, count);
        }
        try {
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] output = outputStream.toByteArray();
        deflater.end();
        return output;
    }

    private static String byteArrMsgToString(byte[] uncompressedByteArrMsg) {
        return new String(uncompressedByteArrMsg, Charset.forName("UTF-8"));
    }

    /**
     * Result is UTF-8, then Deflate, then Base64 on a single line; if any step throws, the message
     * is returned unencoded.
     */
    public static String encodeMsg(String msg) {
        try {
            byte[] compressedMsg = ChatUtils.compress(msg.getBytes(Charset.forName("UTF-8")));
            return Base64.encodeToString(compressedMsg, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * Reverses encodeMsg. If the Base64 decoding or inflating fails, as for text that was never
     * encoded, the input comes back unchanged.
     */
    public static String decodeMsg(String msg) {
        try {
            byte[] compressedBytes = Base64.decode(msg.getBytes(), Base64.NO_WRAP);
            byte[] uncompressedBytes = ChatUtils.decompressByteString(compressedBytes);
            return byteArrMsgToString(uncompressedBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * A date of 0 or less gives null; 1000 gives "1970-01-01T00:00:01.000Z".
     */
    public static String formatForGMT(long date) {
        if (date > 0) {
            SimpleDateFormat format = getFormatter(UPLOAD_FORMATTER, TimeZone.getTimeZone("GMT"));
            return format.format(date);
        } else {
            return null;
        }
    }

    /**
     * Both an empty string and a string that fails to parse give 0, so callers cannot tell them
     * apart from the epoch.
     */
    public static long formatForGMT(String date) {
        if (!StringUtils.isEmpty(date)) {
            SimpleDateFormat format = new SimpleDateFormat(UPLOAD_FORMATTER);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            long dateLong = 0;
            try {
                dateLong = format.parse(date).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return dateLong;
        } else {
            return 0;
        }
    }

    /**
     * 주어진 포맷을 사용하여 SimpleDateFormatter의 instance 생성
     *
     * @param pattern  SimpleDateFormat에 사용될 pattern
     * @param timeZone SimpleDateFormat의 timeZone
     * @return SimpleDateFormat
     */
    private static SimpleDateFormat getFormatter(String pattern, TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(timeZone);
        return format;
    }

}
