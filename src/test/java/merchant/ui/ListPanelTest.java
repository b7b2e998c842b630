/*
 * Tests the bottom panel listing bound cards through SelectableListAdapter. The adapter adds a
 * header row (title and action text) and a footer row around the card maps. Rows are enabled only
 * for the footer and for cards not marked unavailable. A row mark shows either the chosen card or,
 * in selection mode, every editable card. Taps come back through three routes: the item listener,
 * the panel's own click listener for the area outside the list, and the adapter's listener for the
 * header action.
 */
package merchant.ui;

import static merchant.ViewTree.all;
import static merchant.ViewTree.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The bottom list panel of bound cards: rows, the header's action, row taps and taps above the list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ListPanelTest {

    /**
     * Three cards with text1 and text2. The second is marked unavailable and the third not
     * editable; the other cards lack those keys.
     */
    private static List<Map<String, Object>> cards() {
        List<Map<String, Object>> cards = new ArrayList<Map<String, Object>>();
        String[][] data = {{"招商银行", "尾号1234"}, {"工商银行", "尾号5678"}, {"建设银行", "尾号9012"}};
        for (String[] card : data) {
            Map<String, Object> row = new HashMap<String, Object>();
            row.put("text1", card[0]);
            row.put("text2", card[1]);
            cards.add(row);
        }
        cards.get(1).put("available", Boolean.FALSE);
        cards.get(2).put("editable", Boolean.FALSE);
        return cards;
    }

    @Test
    public void listsTheCardsAndPassesTapsOn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SelectableListAdapter adapter = new SelectableListAdapter(activity, cards(), "选择银行卡", "添加新卡", "管理", 1, 0);
        ListPanel panel = new ListPanel(activity, adapter);
        final List<String> taps = new ArrayList<String>();
        panel.addItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                taps.add("row " + position);
            }
        });
        panel.addClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                taps.add("outside");
            }
        });
        adapter.addClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                taps.add("action");
            }
        });
        activity.setContentView(panel);
        // Idling the main looper lets the ListView lay out its child rows before they are counted.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = all(panel, ListView.class).get(0);
        // Five children: the header row, three cards and the footer row.
        assertEquals(5, list.getChildCount());
        text(list, "选择银行卡");
        // A card row shows text1 and text2 joined by a space.
        text(list, "招商银行 尾号1234");
        text(list, "添加新卡");
        // The action text is in the header; clicking it reports to the adapter's listener, not to
        // the item listener.
        text(list, "管理").performClick();
        // Position 1 is the first card, because the header takes position 0.
        list.performItemClick(list.getChildAt(1), 1, 1);
        ((RelativeLayout) panel.getChildAt(0)).getChildAt(1).performClick();
        // Each of the three routes reports once, in the order the taps were made.
        assertEquals("[action, row 1, outside]", taps.toString());
    }

    @Test
    public void headerAndUnavailableCardsCannotBeChosen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SelectableListAdapter adapter = new SelectableListAdapter(activity, cards(), "选择银行卡", "添加新卡", "管理", 1, 0);
        // 3 cards plus header plus footer gives 5.
        assertEquals(5, adapter.getCount());
        assertEquals(1, adapter.getHeaderOffset());
        assertFalse(adapter.isEnabled(0));
        assertTrue(adapter.isEnabled(1));
        // Position 2 is the card with available false, so it cannot be chosen.
        assertFalse(adapter.isEnabled(2));
        assertTrue(adapter.isEnabled(4));
        // without header or footer the rows are the cards alone
        assertEquals(3, new SelectableListAdapter(activity, cards(), "", null, null, 0, 0).getCount());
        // With no header, position 1 is the second card.
        assertEquals("工商银行 尾号5678", new SelectableListAdapter(activity, cards(), null, null, null, 0, 0).getItemText(1).toString());
    }

    @Test
    public void markShowsTheChosenCardOrInSelectionModeEveryEditableOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Here the sixth argument is 2, and the marks expected below show only the card at adapter
        // position 2.
        SelectableListAdapter adapter = new SelectableListAdapter(activity, cards(), "选择银行卡", "添加新卡", "管理", 2, 0);
        LinearLayout parent = new LinearLayout(activity);
        assertEquals("[false, true, false]", marks(adapter, parent).toString());
        adapter.toggleSelectionMode();
        assertTrue(adapter.isSelectionMode());
        // Selection mode marks the first two cards, which lack the editable key, including the
        // unavailable one; the card with editable false stays unmarked.
        assertEquals("[true, true, false]", marks(adapter, parent).toString());
    }

    /**
     * Positions 1 to 3 are the cards, given the header offset of 1. Each getView builds a fresh
     * row because no convertView is passed, and the first ImageView in it is read as the mark.
     */
    private static List<Boolean> marks(SelectableListAdapter adapter, LinearLayout parent) {
        List<Boolean> marks = new ArrayList<Boolean>();
        for (int position = 1; position <= 3; position++) {
            ImageView mark = all(adapter.getView(position, null, parent), ImageView.class).get(0);
            marks.add(mark.getVisibility() == View.VISIBLE);
        }
        return marks;
    }
}
