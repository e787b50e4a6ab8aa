/*
 * Outgoing message request that adds recipient and CC member key lists and a file host to the
 * fields inherited from CommMessage; it is Serializable so it can be passed as a whole object.
 */
package kr.pelvomex.k_messenger.model.request;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kr.pelvomex.k_messenger.model.CommMessage;

public class ReqMessage extends CommMessage implements Serializable {

    /**
     * 받는 사람의 Key List
     */
    private List<Long> receivers = new ArrayList<>();

    /**
     * 참조 수신자의 Key List
     */
    private List<Long> ccs = new ArrayList<>();

    private String fileHost;

    public List<Long> getReceivers() {
        return receivers;
    }

    /**
     * Replaces the list reference without copying it, so the default empty list is dropped and
     * null is accepted; the same holds for setCcs.
     */
    public void setReceivers(List<Long> receivers) {
        this.receivers = receivers;
    }

    public List<Long> getCcs() {
        return ccs;
    }

    public void setCcs(List<Long> ccs) {
        this.ccs = ccs;
    }

    /**
     * Overrides the CommMessage accessor so the host is kept in this class's own field.
     */
    @Override
    public String getFileHost() {
        return fileHost;
    }

    @Override
    public void setFileHost(String fileHost) {
        this.fileHost = fileHost;
    }
}
