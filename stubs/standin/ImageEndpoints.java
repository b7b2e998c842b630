/*
 * The stand-in service's endpoints for images (pick, crop, upload, gallery, slide show):
 * upload tokens for Qiniu (apiv1/image/uploadtoken, apiv1/audio/uploadtoken; UploadServer takes
 * the uploads) and the image service's own upload
 * (apiv1/image/upload, one multipart/form-data part as FileUploader sends it), whose files are
 * kept here by the name the app gave them.
 */
package standin;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageEndpoints {

    /** The uploaded files by name, as the request body carried them (the stand-in reads it as UTF-8 text). */
    public static final Map<String, byte[]> uploads = new ConcurrentHashMap<String, byte[]>();
    /** The upload tokens handed out. */
    public static final Set<String> tokens = ConcurrentHashMap.newKeySet();

    private static final Pattern PART = Pattern.compile(
            "^--(\\S+)\r\n(?:[^\r\n]*\r\n)*?Content-Disposition:\\s*form-data;\\s*name=\"([^\"]*)\";\\s*filename=\"([^\"]*)\"\r\n"
                    + "(?:[^\r\n]*\r\n)*?\r\n", Pattern.CASE_INSENSITIVE);

    static void register(final ServiceStandIn s) {

        // A token for one upload of a picture or a voice clip to Qiniu, for a signed-in account.
        for (final String kind : new String[] {"image", "audio"}) {
            s.handle("apiv1/" + kind + "/uploadtoken", call -> {
                if (call.account() == null) {
                    return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
                }
                String token = s.uploads.token(kind);
                tokens.add(token);
                return ServiceStandIn.success().put("token", token).toString();
            });
        }

        // One file in a multipart/form-data part named "image"; answers the path it is kept under.
        s.handle("apiv1/image/upload", call -> {
            Matcher m = PART.matcher(call.body);
            if (!m.find() || !"image".equals(m.group(2)) || m.group(3).isEmpty()) {
                return ServiceStandIn.fail("没有图片");
            }
            int end = call.body.lastIndexOf("\r\n--" + m.group(1) + "--");
            if (end < m.end()) {
                return ServiceStandIn.fail("图片不完整");
            }
            String name = m.group(3);
            uploads.put(name, call.body.substring(m.end(), end).getBytes("UTF-8"));
            return ServiceStandIn.success().put("imagePath", name).toString();
        });
    }
}
