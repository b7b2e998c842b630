/*
 * Shows a chat location message as a map image with an address label, and opens the map on tap.
 * The tap listener is set once in the constructor and reads the bound message when clicked, so it
 * follows each bind.
 */
package merchant.chat.holder;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.ChattingActivity;
import com.wn.wnbase.activities.CustomLocationMapActivity;

import merchant.chat.ChatMessage;
import com.wn.merchant.R;

public class LocationMessageHolder extends MessageViewHolder {
    private ImageView locationImage = null;
    private TextView addressLabel;
    /**
     * The content layout is inflated into the inherited container; its root must be a
     * RelativeLayout or the cast fails.
     */
    public LocationMessageHolder(ChattingActivity context, LayoutInflater layoutInflater, View parent) {
        super(context, layoutInflater, parent);
        RelativeLayout messageView = (RelativeLayout)layoutInflater.inflate(R.layout.chat_location_message_content, this.container, true);
        this.locationImage = (ImageView)messageView.findViewById(R.id.location_image);
        addressLabel = (TextView)messageView.findViewById(R.id.address_label);
        this.locationImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LocationMessageHolder.this.openMap();
            }
        });
    }

    @Override
    public void bind(ChatMessage msg) {
        super.bind(msg);
        // A null address leaves whatever text the label already had.
        String address = msg.getAddress();
        if (address != null) {
            addressLabel.setText(address);
        }
    }

    /**
     * Does nothing before a message is bound. Otherwise it opens the map in view mode with a
     * marker at the message's lat, lng and country.
     */
    private void openMap() {
        if (this.message != null) {
            Intent intent = new Intent(this.activity, CustomLocationMapActivity.class);
            intent.putExtra("picking_location", false);
            intent.putExtra("mark", true);
            intent.putExtra("lat", this.message.getLat());
            intent.putExtra("lng", this.message.getLng());
            intent.putExtra("country", this.message.getCountry());
            this.activity.startActivity(intent);
        }
    }
}
