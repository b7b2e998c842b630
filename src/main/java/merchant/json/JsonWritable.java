/*
 * Contract for objects that write themselves as JSON text to an Appendable.
 */
package merchant.json;

import java.io.IOException;

public interface JsonWritable {
    void writeJSONString(Appendable out) throws IOException;
}
