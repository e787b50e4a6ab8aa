/*
 * Keeps one shared instance, created by getInstance on its first call and returned on every later
 * call, which holds a Cursor given through setAdapter.
 */
package kr.pelvomex.k_messenger.ui.service;

import android.database.Cursor;
import android.os.AsyncTask;

public class ResendMsgService {

    private static ResendMsgService instance;
    private Cursor cursor;
    private AsyncTask<Void, Void, Void> resendAsyncTask;


    public static ResendMsgService getInstance() {
        if(instance == null){
            instance = new ResendMsgService();
        }
        return instance;
    }

    public void setAdapter(Cursor cursor){
        this.cursor = cursor;
    }

}
