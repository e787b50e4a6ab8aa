/*
 * Received-message model that extends CommMessage with sender, send date, type, link, read flag
 * and a recipient set. The long constructor forwards the shared fields to CommMessage and uses
 * Gson to parse a JSON recipient string into a Recipient, whose SimleMemInfo entries each carry k,
 * i and n. getRecipientJsonString turns that Recipient back into JSON. Recipient derives
 * comma-joined names and key lists from its re and cc lists, so those lists must be non-null
 * before the name or key methods are called.
 */
package kr.pelvomex.k_messenger.model.response;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kr.pelvomex.k_messenger.model.CommMessage;
import kr.pelvomex.k_messenger.util.ChatUtils;

public class ResMessage extends CommMessage implements Serializable {

    private int enterKey;
    private int msgIdentity;
    private int recipientType;
    private String senderId;
    private String senderName;
    private Date sendDate;
    private int type;
    private String linkURL;
    private int isRead;

    private Recipient recipient;


    public ResMessage() {
    }

    public ResMessage(long logKey, long senderIdentity, String title, String message, String text, int enterKey, int msgIdentity, int recipientType,
                      String senderId, String senderName,String recipientJson, Date sendDate, int type, String linkURL,
                      int isRead, String scheduleDate, String fileHost, int fileSessionId, String filePath) {

        // CommMessage's constructor takes fileHost, fileSessionId and filePath before scheduleDate, unlike this
        // parameter list. Keep that mapping when reordering arguments.
        super(logKey, senderIdentity, title, message, text, fileHost, fileSessionId, filePath, scheduleDate);
        this.enterKey = enterKey;
        this.msgIdentity = msgIdentity;
        this.recipientType = recipientType;
        this.senderId = senderId;
        this.senderName = senderName;
        this.sendDate = sendDate;
        this.type = type;
        this.linkURL = linkURL;
        this.isRead = isRead;

        // Parses the JSON through the String overload. A null recipientJson gives a null
        // recipient, because Gson returns null for null input.
        setRecipient(recipientJson);
    }

    public int getEnterKey() {
        return enterKey;
    }

    public void setEnterKey(int enterKey) {
        this.enterKey = enterKey;
    }

    public int getMsgIdentity() {
        return msgIdentity;
    }

    public void setMsgIdentity(int msgIdentity) {
        this.msgIdentity = msgIdentity;
    }

    public int getRecipientType() {
        return recipientType;
    }

    public void setRecipientType(int recipientType) {
        this.recipientType = recipientType;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public Date getSendDate() {
        return sendDate;
    }

    /**
     * Requires sendDate to be set: it passes sendDate's epoch milliseconds to
     * ChatUtils.formatForGMT and throws NullPointerException when sendDate is null, as it is after
     * the no-argument constructor.
     */
    public String getSendDateGMTStr() {
        return ChatUtils.formatForGMT(sendDate.getTime());
    }

    public void setSendDate(Date sendDate) {
        this.sendDate = sendDate;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getLinkURL() {
        return linkURL;
    }

    public void setLinkURL(String linkURL) {
        this.linkURL = linkURL;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public Recipient getRecipient() {
        return recipient;
    }

    /**
     * Serializes the current recipient with a new Gson each call, so a later setRecipient is
     * reflected; a null recipient gives the text null.
     */
    public String getRecipientJsonString() {
        return new Gson().toJson(recipient);
    }

    public void setRecipient(Recipient recipient) {
        this.recipient = recipient;
    }

    public void setRecipient(String json) {
        // The TypeToken resolves to plain Recipient, since that type has no generic parameters.
        // Gson fills re and cc by field name and leaves a list null when its key is absent from
        // the JSON.
        Recipient recipient = new Gson().fromJson(json, new TypeToken<Recipient>() {
        }.getType());
        this.recipient = recipient;
    }


    /**
     * Entry inside the recipient JSON; Gson maps the JSON keys k, i and n directly onto these
     * public fields.
     */
    public static class SimleMemInfo {
        public long k;
        public String i;
        public String n;

        @Override
        public String toString() {
            // For k 7, i u1 and n N1 this gives {k:7,i:u1,n:N1}, with no quotes around the values.
            return "{" +
                    "k:" + k +
                    ",i:" + i +
                    ",n:" + n +
                    '}';
        }
    }

    /**
     * Holds the two SimleMemInfo lists, re and cc, read from the recipient JSON. getReceiverNames
     * and getReceiverKeys read re, while getCcsNames and getCcsKeys read cc.
     */
    public static class Recipient {

        private List<SimleMemInfo> re;
        private List<SimleMemInfo> cc;

        public List<SimleMemInfo> getRe() {
            return re;
        }

        public void setRe(List<SimleMemInfo> re) {
            this.re = re;
        }

        public List<SimleMemInfo> getCc() {
            return cc;
        }

        public void setCc(List<SimleMemInfo> cc) {
            this.cc = cc;
        }

        /**
         * Joins each entry's n with a comma and a space, with none after the last. The values A,
         * B, C give "A, B, C", a single entry gives just its n, and an empty list gives an empty
         * string. A null re throws NullPointerException.
         */
        public String getReceiverNames() {
            StringBuilder stringBuilder = new StringBuilder();
            for (int x = 0; x < re.size(); x++) {
                stringBuilder.append(re.get(x).n);
                if (x != re.size() - 1) stringBuilder.append(", ");
            }

            return stringBuilder.toString();
        }

        /**
         * Applies the same joining as getReceiverNames to cc, with the same empty-list and null
         * behavior.
         */
        public String getCcsNames() {
            StringBuilder stringBuilder = new StringBuilder();
            for (int x = 0; x < cc.size(); x++) {
                stringBuilder.append(cc.get(x).n);
                if (x != cc.size() - 1) stringBuilder.append(", ");
            }

            return stringBuilder.toString();
        }

        /**
         * Collects each entry's k into a new list in list order, keeping duplicates and boxing
         * each long; it throws NullPointerException if re is null.
         */
        public List<Long> getReceiverKeys() {
            List<Long> list = new ArrayList<>();

            for (SimleMemInfo info : re) {
                list.add(info.k);
            }

            return list;
        }

        /**
         * Does the same as getReceiverKeys, but over cc.
         */
        public List<Long> getCcsKeys() {
            List<Long> list = new ArrayList<>();

            for (SimleMemInfo info : cc) {
                list.add(info.k);
            }

            return list;
        }

    }
}
