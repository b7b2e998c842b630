/*
 * Serializable bean for one help entry: a name, a link and an array of image strings, read and
 * written through getters and setters. The setters store what they are given as is, the array
 * included.
 */
package merchant.session;

import java.io.Serializable;

public class HelpItem  implements Serializable{

    private String helpLink;
    private String name;
    private String[] help_images;

    public String getHelpLink() {
        return helpLink;
    }

    public void setHelpLink(String helpLink) {
        this.helpLink = helpLink;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String[] getHelp_images() {
        return help_images;
    }

    public void setHelp_images(String[] help_images) {
        this.help_images = help_images;
    }
}
