/*
 * Exports a chat room's messages from a cursor as a plain text file. The file is either shared by
 * email through an app chooser or saved to external storage with a toast. Both entry points first
 * set the shared subject, which makeData writes as the heading. They then build a directory and a
 * timestamped file name, have makeData turn the cursor into text and have writeToSdCard save it.
 * The email intent or the success toast follows only after a successful write; a failed write
 * shows a failure toast instead.
 */
package kr.pelvomex.k_messenger.ui.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.db.helper.DatabaseHelper;
import kr.pelvomex.k_messenger.db.model.Member;
import kr.pelvomex.k_messenger.db.provider.LongMessageDataHandler;
import kr.pelvomex.k_messenger.model.response.Chat.ChatData;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import kr.pelvomex.k_messenger.ui.widget.dialog.DialogManager;

public class ExportService {

    private String subject;
    private Context context;
    /**
     * This is created on the first getInstance call and reused afterwards, so it keeps the context
     * given that first time.
     */
    private static ExportService instance;

    public static ExportService getInstance(Context context){

        if (instance == null){
            instance = new ExportService(context);
        }
        return instance;
    }

    public ExportService(Context context){
        this.context = context;
    }

    /**
     * Email로 전송
     */
    public void sendToEmail(Cursor cursor, String roomName){

        // Has to be set before makeData runs, because makeData reads it for the heading line.
        subject = context.getString(R.string.chat_export_title_format , roomName);
        // Uses the app's first external cache directory, with a K-Messenger subfolder.
        String saveDir = ContextCompat.getExternalCacheDirs(context)[0] + "/K-Messenger";
        // The timestamp runs to the second as 14 digits, giving names like "/<subject>_<14
        // digits>.txt". Two exports of one room clash only if made within the same second.
        String fileName =  "/"+ subject + "_" +  new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".txt";
        String fullName = saveDir + fileName;

        // exportString을 만들어서 파일 생성
        if (writeToSdCard(makeData(cursor), saveDir, fullName)) {
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            String body = subject + context.getString(R.string.chat_export_email_body_description);
            intent.setType("plain/text");
            // The attachment points at the file just written, by its full path.
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + fullName));
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, body);
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.dialog_export_select_app))); // select activity
        }
    }

    /**
     * SD card에 .txt 파일로 저장
     */
    public void saveToSdCard(Cursor cursor, String roomName){

        subject = context.getString(R.string.chat_export_title_format , roomName);
        // Saves under the external storage root rather than the app cache used by sendToEmail.
        String saveDir = Environment.getExternalStorageDirectory() + "/K-Messenger";
        String fileName =  "/"+ subject + "_" +  new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".txt";
        String fullName = saveDir + fileName;

        // exportString을 만들어서 파일 생성
        if (writeToSdCard(makeData(cursor), saveDir, fullName)) {
            DialogManager.showSimpleToast(context, context.getString(R.string.chat_export_sdcard_success));
        }
    }

    private boolean writeToSdCard(String exportString, String path, String fullName) {
        File file = new File(path);
        // Missing parent folders are created. The result of mkdirs is not checked, so a failure
        // here surfaces as an exception when the file is opened.
        if (!file.exists()) {
            file.mkdirs();
        }
        File exportFile = new File(fullName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(exportFile);
            // The bytes are written in the platform default charset.
            fos.write(exportString.getBytes());
            fos.flush();
            fos.close();
            return true;
        } catch (Exception e) {
            DialogManager.showSimpleToast(context, context.getString(R.string.chat_export_sdcard_fail));
        } finally {
            // Closes the stream again in case the write threw before the close above.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }

        return false;
    }

    private String makeData(Cursor cursor){

        // The array is indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (1) maps to index 0
        // and Saturday (7) to index 6. It therefore needs seven entries in that order.
        String[] dayOfTheWeek = context.getResources().getStringArray(R.array.day_of_the_week);
        // Starts empty so that the first exported message always gets a date line.
        String oldDate = new String();
        StringBuilder stringBuilder = new StringBuilder();

        String currentDate = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
        stringBuilder.append(subject);
        stringBuilder.append("\n");
        stringBuilder.append(context.getString(R.string.chat_export_saved_date));
        stringBuilder.append(currentDate);
        stringBuilder.append("\n\n");

        // 내가 있는 기업 ID
        int enterpriseId = GlobalSharedPreference.getEnterpriseId(context);

        // An empty cursor yields only the heading and the saved date.
        if (cursor.moveToFirst()) {
            do {
                int type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                // Only plain and long text messages are exported; rows of any other type are
                // skipped.
                if (type == ChatData.TYPE_MESSAGE || type == ChatData.TYPE_LONG_MESSAGE) {

                    long createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("createdAt"));
                    long sender = cursor.getLong(cursor.getColumnIndexOrThrow("sender"));
                    String msg = cursor.getString(cursor.getColumnIndexOrThrow("msg"));

                    if (ChatData.TYPE_LONG_MESSAGE == type) {
                        long chatId = cursor.getLong(cursor.getColumnIndexOrThrow("chatId"));
                        // The full text of a long message is looked up by chat id and enterprise id.
                        // The cursor's msg column is used when that lookup returns null or empty.
                        msg = LongMessageDataHandler.getLongMessageInfo(context, chatId, enterpriseId);
                        if(msg == null || msg.isEmpty()) {
                            msg = cursor.getString(cursor.getColumnIndexOrThrow("msg"));
                        }
                    }

                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
                    String dateToString = simpleDateFormat.format(createdAt);

                    // A date line is written each time the day changes. For example, three
                    // messages on one day followed by one on the next give two date lines, each
                    // with its messages beneath it.
                    if (!(oldDate.equals(dateToString))){
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(createdAt);
                        stringBuilder.append("\n");
                        stringBuilder.append(String.format("%s %s", dateToString, dayOfTheWeek[calendar.get(Calendar.DAY_OF_WEEK) - 1]));
                        stringBuilder.append("\n");
                        oldDate = dateToString;
                    }

                    // The trailing space separates the time from the name, giving lines like
                    // "09:05 Name : text".
                    simpleDateFormat = new SimpleDateFormat("HH:mm ");
                    dateToString = simpleDateFormat.format(createdAt);

                    try {
                        // Looks up the sender's member row by its key column and uses the first
                        // match.
                        Member member = DatabaseHelper.getInstance().getMemberDao().queryBuilder().where()
                                .eq("key", sender).queryForFirst();
                        if (member != null)
                        {
                            stringBuilder.append(dateToString);
                            stringBuilder.append(member.getName());
                            stringBuilder.append(" : ");
                            stringBuilder.append(msg);
                            stringBuilder.append("\n");
                        } else {

                            // 사용자 정보가 없는 경우
                            stringBuilder.append(dateToString);
                            stringBuilder.append(context.getString(R.string.unknown_user));
                            stringBuilder.append(" : ");
                            stringBuilder.append(msg);
                            stringBuilder.append("\n");
                        }
                    } catch (SQLException e) {
                        // A failed lookup is logged, and the line is still written with the
                        // unknown-user label, so no message is dropped.
                        e.printStackTrace();
                        stringBuilder.append(dateToString);
                        stringBuilder.append(context.getString(R.string.unknown_user));
                        stringBuilder.append(" : ");
                        stringBuilder.append(msg);
                        stringBuilder.append("\n");
                    }
                }

            } while (cursor.moveToNext());
        }

        // Contains the heading, the saved date and every exported line, in cursor order.
        return new String(stringBuilder);
    }
}
