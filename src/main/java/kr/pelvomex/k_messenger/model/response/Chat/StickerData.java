package kr.pelvomex.k_messenger.model.response.Chat;

/**
 * Body of a sticker chat: {"sticker":{"id","num"}}, the image being id/num.png.
 */
public class StickerData {
    private Sticker sticker;

    public Sticker getSticker() {
        return sticker;
    }

    public static class Sticker {
        private String id;
        private int num;

        public String getId() {
            return id;
        }

        public int getNum() {
            return num;
        }
    }
}
