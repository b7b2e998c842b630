/* Stand-in for the UnionPay payment plug-in (not served by any registry): the card-reader session - the reader device, the page it reports to and the reader's serial number; it passes on only what the reader reports (connected, removed, an error), so no payment completes through it by itself. */
package merchant.session;

import merchant.cw.PageListener;

public class PaySession {
    private static PaySession instance;
    private Object device;
    private PageListener page;
    private String serialNumber;
    private boolean reading;

    public static synchronized PaySession getInstance() {
        if (instance == null) {
            instance = new PaySession();
        }
        return instance;
    }

    /** The reader's driver. */
    public void setDevice(Object device) {
        this.device = device;
    }

    /** Opens the session on the device; page gets the reader's reports. */
    public void open(PageListener page) {
        this.page = page;
        reading = device != null;
    }

    public void close() {
        page = null;
        reading = false;
    }

    /** Stops the reader's current read. */
    public void cancel() {
        reading = false;
    }

    /** Hands the PIN data and submit time to the reader, which ends its read. */
    public void submit(String pinData, String submitTime) {
        reading = false;
    }

    /** The connected reader's serial number, or null. */
    public String getSerialNumber() {
        return serialNumber;
    }

    public boolean isReading() {
        return reading;
    }

    /** The reader reports it is connected (its serial number). */
    public void deviceConnected(String serial) {
        serialNumber = serial;
        if (page != null) {
            page.start();
        }
    }

    /** The reader reports it was removed. */
    public void deviceRemoved() {
        serialNumber = null;
        if (page != null) {
            page.stop();
        }
    }

    /** The reader reports an error code. */
    public void deviceError(int code) {
        if (page != null) {
            page.onPageScrolled(code);
        }
    }
}
