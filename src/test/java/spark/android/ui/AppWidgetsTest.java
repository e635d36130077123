/*
 * Drives the app's widgets on content item 0 under Robolectric and checks both the screens and the
 * records the app server stores. The helpers chain together. home starts the item and waits for a
 * four-row list. open taps a row and waits for a different, non-empty active list. record applies
 * open twice and then waits for the record screen's two widgets. Server state is read through
 * app.appServer.records, and edit builds raw messages that tests hand straight to the active
 * content handler.
 */
package spark.android.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import com.google.android.gms.appinvite.AppInviteInvitation;

import spark.client.core.Content;
import spark.common.core.Message;

import com.dranovex.pocketAngel.WidgetAddFollows;
import com.dranovex.pocketAngel.WidgetAddStatus;
import com.dranovex.pocketAngel.WidgetHomeFooter;
import com.dranovex.pocketAngel.WidgetRateApp;
import com.dranovex.pocketAngel.WidgetSocial;

/** The app's own widgets on the Startups item (content item 0) and its handler as the back end. */
@RunWith(RobolectricTestRunner.class)
public class AppWidgetsTest {
    RunningApp app;
    Controller c;

    @After
    public void tearDown() throws Exception {
        // app is still null if the start itself threw, so there is nothing to stop.
        if (app != null) app.stop();
    }

    /** Starts the Startups item and waits for its home list. */
    AbstractList home() throws Exception {
        app = RunningApp.start(0);
        c = app.controller;
        // startupDone alone is not enough, since the active list may still be missing or have
        // fewer than its four home rows.
        RunningApp.waitFor("the home list", () -> c.startupDone && c.getActiveList() != null && c.getActiveList().items.size() == 4);
        return c.getActiveList();
    }

    /** Taps row pos of the list (laid out tall when the small screen left no room for it) and waits for the next screen. */
    AbstractList open(AbstractList list, int pos) throws Exception {
        // When row pos has no view holder, the list box is measured and laid out at 480 by 1600
        // pixels so it binds enough rows to reach pos.
        RunningApp.waitFor("row " + pos, () -> {
            if (list.listBox.findViewHolderForAdapterPosition(pos) == null) {
                list.listBox.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
                list.listBox.layout(0, 0, 480, 1600);
            }
            // The tap is made only after clickLocked is clear and the row's holder exists.
            return !c.clickLocked && list.listBox.findViewHolderForAdapterPosition(pos) != null;
        });
        list.listBox.findViewHolderForAdapterPosition(pos).itemView.performClick();
        // The next screen is recognised by identity: the active list must be a different object
        // from list and hold at least one item.
        RunningApp.waitFor("the next screen", () -> c.getActiveList() != list && c.getActiveList().items.size() > 0);
        return c.getActiveList();
    }

    /** The record screen of row pos of home entity homeRow, with its header and footer widgets. */
    AbstractList record(int homeRow, int pos) throws Exception {
        // For example, record(0, 2) opens home row 0 and then row 2 of the list that appears.
        AbstractList record = open(open(home(), homeRow), pos);
        // getWidgets is checked for null first so the size check cannot throw while the screen is
        // still being built.
        RunningApp.waitFor("the widgets", () -> record.getWidgets() != null && record.getWidgets().size() == 2);
        return record;
    }


    /**
     * True when any row links user "100" to the given type and followed_id. Values are compared
     * with equals on strings, so only string fields can match.
     */
    static boolean follows(List<Map<String, Object>> rows, String type, String id) {
        return rows.stream().anyMatch(r -> "100".equals(r.get("user_id")) && type.equals(r.get("type")) && id.equals(r.get("followed_id")));
    }

    @Test
    public void followAndUnfollowAStartup() throws Exception {
        AbstractList startup = record(0, 2);
        assertEquals("GreenLeaf Energy", startup.getParentEntity().entityData.get("name"));
        Button button = RunningApp.find(RunningApp.find(startup.footer, WidgetAddFollows.class), Button.class);
        assertEquals("Follow", button.getText().toString());
        // Each click goes to the server. The label change is awaited before the records are read,
        // so the stored rows reflect that click.
        button.performClick();
        RunningApp.waitFor("following", () -> button.getText().toString().equals("Unfollow"));
        assertTrue(follows(app.appServer.records("follows"), "Startup", "2"));
        button.performClick();
        RunningApp.waitFor("not following", () -> button.getText().toString().equals("Follow"));
        // After unfollowing, no row for this startup remains, so the follow is removed rather than
        // flagged.
        assertFalse(follows(app.appServer.records("follows"), "Startup", "2"));
    }

    @Test
    public void postAStatus() throws Exception {
        // Home row 3, then row 0, opens the user's own record, whose footer holds the status
        // widget.
        AbstractList me = record(3, 0);
        WidgetAddStatus widget = RunningApp.find(me.footer, WidgetAddStatus.class);
        EditText text = RunningApp.find(widget, EditText.class);
        ImageButton send = RunningApp.find(widget, ImageButton.class);
        // send is disabled while the field is empty and is enabled once text is entered.
        assertFalse(send.isEnabled());
        text.setText("Meeting founders in Austin");
        assertTrue(send.isEnabled());
        send.performClick();
        // A cleared field marks the post as done. The statuses table must then hold the text for
        // user 100, and send is disabled again.
        RunningApp.waitFor("the field cleared", () -> text.getText().length() == 0);
        assertTrue(app.appServer.records("statuses").stream().anyMatch(r -> "100".equals(r.get("user_id")) && "Meeting founders in Austin".equals(r.get("text"))));
        assertFalse(send.isEnabled());
    }

    @Test
    public void socialLinksOfAUser() throws Exception {
        AbstractList user = record(1, 1);
        assertEquals("Ben Ortiz", user.getParentEntity().entityData.get("name"));
        // This user is already followed, so the footer button offers Unfollow.
        assertEquals("Unfollow", RunningApp.find(RunningApp.find(user.footer, WidgetAddFollows.class), Button.class).getText().toString());
        // Ben has no facebook page: twitter, linkedin and blog
        LinearLayout buttons = (LinearLayout) RunningApp.find(RunningApp.find(user.header, WidgetSocial.class), ImageButton.class).getParent();
        assertEquals(3, buttons.getChildCount());
        // A social button starts a VIEW intent on its link. The shadow activity hands out started
        // intents one at a time in start order.
        buttons.getChildAt(0).performClick();
        Intent view = shadowOf(c).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://twitter.example/benortiz", view.getDataString());
        // The first intent was already taken, so this one belongs to the third button.
        buttons.getChildAt(2).performClick();
        assertEquals("https://benortiz.example", shadowOf(c).getNextStartedActivity().getDataString());
    }

    @Test
    public void rateAndInvite() throws Exception {
        AbstractList home = home();
        WidgetRateApp widget = RunningApp.find(home.header, WidgetRateApp.class);
        Button rate = RunningApp.find(widget, Button.class);
        assertEquals("Rate Startup Watch", rate.getText().toString());
        rate.performClick();
        Intent market = shadowOf(c).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + c.getPackageName(), market.getDataString());
        // The invite button is found by position: two parents up from the rate button, then child
        // 1 of that ancestor's child 1.
        Button invite = (Button) ((ViewGroup) ((ViewGroup) rate.getParent().getParent()).getChildAt(1)).getChildAt(1);
        assertEquals("Invite Others", invite.getText().toString());
        invite.performClick();
        // Invite is started for a result with request code 100 and the app-invite action.
        ShadowActivity.IntentForResult asked = shadowOf(c).getNextStartedActivityForResult();
        assertEquals(100, asked.requestCode);
        assertEquals(AppInviteInvitation.ACTION_INVITE, asked.intent.getAction());
        // without a store app
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        rate.performClick();
        assertTrue(c.alert.isShowing());
        assertTrue(CommunicationTest.texts(c.alert.getWindow().getDecorView()).contains("Couldn't launch Google Play"));
    }

    @Test
    public void homeFooterNotice() throws Exception {
        AbstractList home = home();
        // texts joins every text view under the footer widget, one per line.
        String notice = CommunicationTest.texts(RunningApp.find(home.footer, WidgetHomeFooter.class));
        assertTrue(notice, notice.startsWith("NOTICE") && notice.contains("we appreciate your support"));
    }

    @Test
    public void handlerServesListsAndRecords() throws Exception {
        AbstractList home = home();
        // Counts start at -1 and are filled in later, so the wait runs until the fourth row has a
        // count before all four are read.
        RunningApp.waitFor("the counts", () -> home.items.get(3).getCount() != -1);
        // Per-row counts are compared through the list's toString, in home-row order.
        assertEquals("[3, 3, 4, 1]", home.items.stream().map(e -> e.getCount()).collect(java.util.stream.Collectors.toList()).toString());
        // Home row 0, then row 0 of that list, opens the first startup's record.
        AbstractList acme = open(open(home, 0), 0);
        assertEquals("Acme Robotics", acme.getParentEntity().entityData.get("name"));
        assertEquals(2, acme.items.get(0).getCount());
        // The record's first item reports 2 children, and opening it gives 2 rows that both belong
        // to startup_id 1.
        AbstractList jobs = open(acme, 0);
        assertEquals(2, jobs.items.size());
        assertEquals("1", jobs.items.get(0).entityData.get("startup_id"));

        // edits go to the server: a new status comes back as the stored row, an update is confirmed
        Message insert = edit("statuses", Message.Action.Insert, "user_id", "100", "text", "Hello");
        // service is called on the active content handler directly, without the UI. An insert
        // returns RecordInserted and fills insert.entityRows with the stored row.
        assertEquals(Message.ReturnCode.RecordInserted, Content.getInstance().activeContentHandler.service(insert).returnCode);
        assertEquals("Hello", insert.entityRows.get(0).get("text"));
        // The update is keyed by id 100 and must change the single row the server holds for me.
        Message update = edit("me", Message.Action.Update, "id", "100", "bio", "Seed investor");
        assertEquals(Message.ReturnCode.RecordUpdated, Content.getInstance().activeContentHandler.service(update).returnCode);
        assertEquals("Seed investor", app.appServer.records("me").get(0).get("bio"));
    }

    /**
     * data alternates names and values. For example, edit("me", Update, "id", "100", "bio", "Seed
     * investor") puts id=100 and bio=Seed investor into entityData. An odd count throws on the
     * last name when data[i + 1] is read.
     */
    static Message edit(String entityName, int action, String... data) {
        Content content = Content.getInstance();
        // The message takes the client id, model, app, location and locale of the current Content,
        // with empty strings for two further arguments.
        Message message = new Message(entityName, content.clientID, content.clientModel, content.app, "", content.location, content.locale, "");
        message.serviceAction = action;
        // id is listed in entityIDs as the key among the entity data.
        message.entityIDs.add("id");
        for (int i = 0; i < data.length; i += 2) message.entityData.put(data[i], data[i + 1]);
        return message;
    }
}
