/*
 * Paging state of a list response: the total count, the number returned, whether more items
 * follow, and the max_id cursor. There are two copy methods, and because every field is primitive,
 * both give a copy independent of the source.
 */
package merchant.session;

import merchant.annotation.FieldMapping;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class PageInfo implements Serializable, Cloneable {
    private static final long serialVersionUID = 3886309696308857194L;
    /**
     * The annotations map the source key "count" to total and, below, "has_next" to hasNext.
     */
    @FieldMapping(name = "count")
    private int total;
    private int returned;
    @FieldMapping(name = "has_next")
    private boolean hasNext;
    private int max_id;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getReturned() {
        return returned;
    }

    public void setReturned(int returned) {
        this.returned = returned;
    }

    public boolean isHasNext() {
        return hasNext;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }

    public int getMax_id() {
        return max_id;
    }

    public void setMax_id(int max_id) {
        this.max_id = max_id;
    }

    @Override
    public PageInfo clone() {
        PageInfo ret = null;
        try {
            ret = (PageInfo) super.clone();
        }
        catch (CloneNotSupportedException e) {
        }
        return ret;
    }

    /**
     * Copies the object through an in-memory serialize-then-deserialize round trip, and returns
     * null if either step throws.
     */
    public PageInfo deepClone() {
        PageInfo ret = null;
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            ObjectOutputStream objectOut = new ObjectOutputStream(byteOut);
            objectOut.writeObject(this);
            ByteArrayInputStream byteIn = new ByteArrayInputStream(byteOut.toByteArray());
            ObjectInputStream objectIn = new ObjectInputStream(byteIn);
            ret = (PageInfo) objectIn.readObject();
            return ret;
        }
        catch (IOException e) {
        }
        catch (ClassNotFoundException e) {
        }
        return null;
    }
}
