/*
 * The stand-in service's endpoints for S06 (images: pick, crop, upload, gallery, slide show).
 */
package standin;

public class ImageEndpoints {

    static void register(final ServiceStandIn s) {
    }
}
