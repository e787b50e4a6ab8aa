/*
 * Groups a chat ID, a limit and the lowerpart flag in the nested Option holder for a file-list
 * request. Option is mutable through its setters, and the outer class has no instance state of its
 * own.
 */
package kr.pelvomex.k_messenger.model.request;

public class ReqFileList {

    private static final String TAG = ReqFileList.class.getSimpleName();

    public static class Option {
        private static final String TAG = Option.class.getName();

        private long chatId;
        private int limit;
        /**
         * The false initializer never survives, because the only constructor always assigns
         * lowerpart.
         */
        private boolean lowerpart = false;

        public Option(long chatId, int limit, boolean lowerpart) {
            this.chatId = chatId;
            this.limit = limit;
            this.lowerpart = lowerpart;
        }

        public long getChatId() {
            return chatId;
        }

        public void setChatId(long chatId) {
            this.chatId = chatId;
        }

        public int getLimit() {
            return limit;
        }

        public void setLimit(int limit) {
            this.limit = limit;
        }

        public boolean isLowerpart() {
            return lowerpart;
        }

        public void setLowerpart(boolean lowerpart) {
            this.lowerpart = lowerpart;
        }
    }
}
