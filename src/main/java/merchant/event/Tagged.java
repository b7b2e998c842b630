/*
 * Pairs an int tag and an int slot with an optional payload object; only tag and payload have
 * getters, so slot cannot be read back.
 */
package merchant.event;

public class Tagged {

    private int tag;
    private int slot;
    private Object payload;

    /**
     * Leaves payload null.
     */
    public Tagged(int tag, int slot) {
        this.tag = tag;
        this.slot = slot;
    }

    public Tagged(int tag, int slot, Object payload) {
        this.tag = tag;
        this.slot = slot;
        this.payload = payload;
    }

    public int getTag() {
        return tag;
    }

    public Object getPayload() {
        return payload;
    }
}
