package merchant.event;

/** Bus event for a clicked push notification: its description and the business type and id it names. */
public class NotificationInfo {
    private final String description;
    private final String bizType;
    private final String bizId;

    public NotificationInfo(String description, String bizType, String bizId) {
        this.description = description;
        this.bizType = bizType;
        this.bizId = bizId;
    }

    public String getDescription() {
        return description;
    }

    public String getBizType() {
        return bizType;
    }

    public String getBizId() {
        return bizId;
    }
}
