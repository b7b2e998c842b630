package merchant.account;

/** A distance choice: the label shown and the value sent. */
public class DistanceOption {
    public String label;
    public String value;

    public DistanceOption(String label, String value) {
        this.label = label;
        this.value = value;
    }
}
