/*
 * Loads the user's nickname entries, favorite ids and optional presence statuses from the group
 * server on a background thread. requestNickName POSTs a form-encoded request to "/groupinfo",
 * authenticated by enterprise code, member ID and digested password when no socket session id is
 * stored, and by that session id otherwise. On success the "nickname", "favorites" and optional
 * "status" arrays are parsed with Gson and handed to the OnNicknameFinish callback from the worker
 * thread. Any failure reaches the callback as false with null lists.
 */
package kr.pelvomex.k_messenger.ui.service;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kr.pelvomex.k_messenger.application.LocalDataManager;
import kr.pelvomex.k_messenger.model.request.BasicNameValuePair;
import kr.pelvomex.k_messenger.model.response.GroupMap.GroupNickName;
import kr.pelvomex.k_messenger.model.response.GroupMap.Presence;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import kr.pelvomex.k_messenger.ui.widget.adapter.OnNicknameFinish;
import kr.pelvomex.k_messenger.util.CommonUtils;
import kr.pelvomex.k_messenger.util.UrlConnectionBuilder;

import org.json.JSONObject;

public class NickNameDService {

	public static final String TAG = "NickNameDService";
    private OnNicknameFinish onNicknameFinish;
    private Context context;
    private boolean authFinish;
    private ExecutorService executorService;

    public NickNameDService(Context context , OnNicknameFinish onNicknameFinish){
        this.context = context;
        this.onNicknameFinish = onNicknameFinish;
    }

    /**
     * Returns immediately; the result arrives only through the callback.
     */
    public void requestNickName(){
        // A fresh pool is created on each call; the shutdown at the end lets the single task
        // finish while refusing new ones.
        executorService = Executors.newCachedThreadPool();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "run (line 52): requestNickName()");
                boolean isSuccess = false;
                // These stay null unless the success branch completes.
                List<GroupNickName> nicknameInfos = null;
                List<Long> favorites = null;
            	List<Presence> presences = null;
                try {
                    String cryptType = PreferenceManager.getDefaultSharedPreferences(context).getString("crypt_type","");
                    String enterCode = PreferenceManager.getDefaultSharedPreferences(context).getString("enter_code","");
                    String memberId = PreferenceManager.getDefaultSharedPreferences(context).getString("user_id","");
                    String password = PreferenceManager.getDefaultSharedPreferences(context).getString("user_pw","");
                    password = CommonUtils.getDigestString(cryptType ,password);

                    ArrayList<BasicNameValuePair> reqHeaders = new ArrayList<BasicNameValuePair>();
                    // Declares the body as URL-encoded form data in UTF-8.
                    reqHeaders.add(new BasicNameValuePair("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8"));

                    ArrayList<BasicNameValuePair> reqValues = new ArrayList<BasicNameValuePair>();

                    // A stored socket session id takes priority over credentials; without one, the
                    // digested password is sent.
                    if(Strings.isNullOrEmpty(LocalDataManager.getMemSocketSessionId())){
                        Log.d(TAG, "run (line 117): ===================== ID와 비밀번호로 인증 =====================");
                        reqValues.add(new BasicNameValuePair("enterpriseCode", enterCode));
                        reqValues.add(new BasicNameValuePair("memberID", memberId));
                        reqValues.add(new BasicNameValuePair("password", password));
                    }else{
                    	Log.d(TAG, "run (line 124): ===================== Socket session id 로 인증 =====================");
                        String mSocketSessionID = LocalDataManager.getMemSocketSessionId();
                        int serverNum = LocalDataManager.getServerNum();

                        reqValues.add(new BasicNameValuePair("sId",mSocketSessionID));
                        // serverNum is added only when positive.
                        if(serverNum > 0){
                            reqValues.add(new BasicNameValuePair("serverNum",String.valueOf(serverNum)));
                        }
                    }
                    UrlConnectionBuilder.UrlConnectionData urlConnectionData = new UrlConnectionBuilder(GlobalSharedPreference.getGroupServerUrl(context) + "/groupinfo").setMethod("POST")
                            .setHeaders(reqHeaders).setValues(reqValues).execute();

                    JSONObject jsonObject = urlConnectionData.getJSONObject();
                    boolean nickNameResult = jsonObject.getString("result").equals("true");

                    // Reading "code" and "msg" throws if either key is absent, which sends control
                    // to the catch block; otherwise the callback gets false with null lists.
                    if (!nickNameResult) {
                        jsonObject.getInt("code");
                        jsonObject.getString("msg");


                    } else {
                        JSONObject responseJsonMsg = urlConnectionData.getJSONObject().getJSONObject("data");
                        nicknameInfos = new Gson().fromJson(responseJsonMsg.getJSONArray("nickname").toString(), new TypeToken<List<GroupNickName>>(){}.getType());
                        // Favorites are parsed as a plain list of numeric ids.
                        favorites = new Gson().fromJson(responseJsonMsg.getJSONArray("favorites").toString(), new TypeToken<List<Long>>(){}.getType());
                        // "status" is optional; when it is absent, presences is passed as null
                        // instead of an empty list.
                        presences = responseJsonMsg.has("status") ? new Gson().fromJson(responseJsonMsg.getJSONArray("status").toString(), new TypeToken<List<Presence>>(){}.getType()) : null;
                        isSuccess = true;
                    }

                    onNicknameFinish.onNickNameFinish(isSuccess, nicknameInfos, favorites, presences);

                } catch (Exception e) {
                    e.printStackTrace();
                    // Exceptions from the network, JSON or Gson parsing end here, and the callback
                    // reports failure with no data.
                    onNicknameFinish.onNickNameFinish(false, null, null, null);
                }
            }

        });
        executorService.shutdown();


    }
}
