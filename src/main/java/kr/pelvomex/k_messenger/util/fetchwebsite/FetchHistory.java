package kr.pelvomex.k_messenger.util.fetchwebsite;

import kr.pelvomex.k_messenger.application.GlobalApplication;

/**
 * The history of fetched link previews, kept in CoolChatProvider's website_fetch_history table
 * where WebsiteFetchAsyncTask looks a URL up before fetching it again.
 */
public class FetchHistory {

    /**
     * Stores the page's title and main image URL for url.
     */
    public static void insertHistory(String url, JResult result) {
        WebsiteFetchAsyncTask.insertHistory(GlobalApplication.INSTANCE, url, result.getTitle(), result.getImageUrl());
    }
}
