/*
 * Plain data holder for an acknowledgement reply. Each constructor fills only its own fields and
 * leaves the rest at Java defaults (null or zero).
 */
package no.dordano.fkmobile.plugin.android.server;

public class AcknowledgementResponse {
    public String status;
    public String message;
    public long downloadTime;
    public long updateTime;
    public int updateType;

    public AcknowledgementResponse() {
    }

    public AcknowledgementResponse(String status, String message) {
        this.status = status;
        this.message = message;
    }

    /**
     * Leaves message null and updateType zero.
     */
    public AcknowledgementResponse(String status, long dlTime, long updateTime) {
        this.status = status;
        this.downloadTime = dlTime;
        this.updateTime = updateTime;
    }

}
