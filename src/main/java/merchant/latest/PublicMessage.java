/*
 * Serializable holder for one public message's link, summary, title, content and image list, with
 * a plain getter and setter per field and no checks or defaults.
 */
package merchant.latest;

import java.io.Serializable;
import java.util.List;

/** The public message that a latest-news entry shows: its title, text, link and pictures. */
public class PublicMessage implements Serializable {
    private String link;
    private String summary;
    private String title;
    private String content;
    private List<String> publicImages;

    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getSummary() { return summary; }
    public void setSummary(String summary) { this.summary = summary; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    /**
     * Returns the stored list itself, not a copy, so a caller's changes to it show in this message
     * too.
     */
    public List<String> getPublicImages() { return publicImages; }
    public void setPublicImages(List<String> publicImages) { this.publicImages = publicImages; }
}
