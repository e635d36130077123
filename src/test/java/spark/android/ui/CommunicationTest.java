/*
 * Checks the app's traffic with the dash server and the platform across several tests. Two devices
 * are messaged and one replies, a status is picked, an error is reported, and text is spoken in a
 * chosen locale. Web content and its dialogs are shown. loggedOn and texts are shared helpers, and
 * AppWidgetsTest reuses texts. Dash state is read from app.dashServer, and started intents come
 * from Robolectric's shadow of the Controller activity in start order. Each test keeps its app in
 * app, so tearDown stops it whether or not an assertion failed.
 */
package spark.android.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import spark.client.core.Content;

/** Messages and statuses through the dash server, the error report, text-to-speech, web content. */
@RunWith(RobolectricTestRunner.class)
public class CommunicationTest {
    RunningApp app;

    @After
    public void tearDown() throws Exception {
        if (app != null) app.stop();
    }

    /** Item 1 (Directory) started and logged on as demo/demo through the logon dialog. */
    static RunningApp loggedOn() throws Exception {
        RunningApp app = RunningApp.start(1);
        Controller c = app.controller;
        // The logon dialog hangs off item 1's home NodeList, which is cast from the active list.
        RunningApp.waitFor("the logon dialog", () -> c.startupDone && c.getActiveList() != null && ((NodeList) c.getActiveList()).logonDialog != null);
        NodeList home = (NodeList) c.getActiveList();
        // The dialog's tag holds its FieldPanel, whose fields 1 and 2 are filled with the demo
        // credentials before the execute button is pressed.
        FieldPanel panel = (FieldPanel) home.logonDialog.getTag();
        panel.fields[1].setValue("demo");
        panel.fields[2].setValue("demo");
        home.actionExecuteButton.performClick();
        // The logon is complete only when Content reports a valid logon and the NodeList has
        // dropped its dialog reference.
        RunningApp.waitFor("the logon", () -> Content.getInstance().isLogonValid() && home.logonDialog == null);
        return app;
    }


    /** The texts of the text views under v, joined by newlines. */
    static String texts(View v) {
        // A text view ends the recursion with its text plus a newline, so a lone label reading On
        // site yields "On site\n". Views that are neither text views nor groups add nothing.
        if (v instanceof android.widget.TextView) return ((android.widget.TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    @Test
    public void messageToAnotherDeviceAndReply() throws Exception {
        app = loggedOn();
        Controller c = app.controller;
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(41.88); here.setLongitude(-87.63); here.setAccuracy(5);
        // The fix goes straight to locationListener, giving the Controller a position without a
        // real provider.
        c.locationListener.onLocationChanged(here); // a fix from the fused provider
        // two other devices logged on to the dash
        HashMap<String, String> props = new HashMap<>();
        props.put("Content-Type", "application/json");
        // Each pair posts a Logon beacon to the dash for another client and user at nearby
        // coordinates, making those two devices known there.
        for (String[] other : new String[][] {{"tablet-2", "ann"}, {"phone-3", "bob"}})
            NetworkHandler.getInstance().postUrlContent(c.sparkDash + "/ServiceAdapterDash?service=beacon", null, new JSONObject().put("clientID", other[0])
                .put("userID", other[1]).put("appPackage", c.getPackageName()).put("latitude", "41.9").put("longitude", "-87.6").put("eventName", "Logon").toString(), props);

        assertEquals(View.VISIBLE, c.messageButton.getVisibility());
        c.messageButton.performClick();
        RunningApp.waitFor("the recipients", () -> c.messageSelector != null && c.messageSelector.isShowing());
        // Every checkbox in the selector is ticked, so both devices become recipients, in the
        // order asserted below.
        for (View box : c.messageSelector.getWindow().getDecorView().getTouchables())
            if (box instanceof CheckBox) ((CheckBox) box).setChecked(true);
        c.messageSelector.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RunningApp.waitFor("the message dialog", () -> c.messageDialog != null && c.messageDialog.isShowing());
        c.messageDialogField.setValue("Meet at noon?");
        c.messageDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RunningApp.waitFor("the message at the dash", () -> app.dashServer.messages().size() == 1);
        JSONObject sent = app.dashServer.messages().get(0);
        assertEquals("Meet at noon?", sent.getString("message"));
        // Recipients reach the dash as clientID and userID pairs, in the same order the beacons
        // were posted.
        assertEquals("[{\"clientID\":\"tablet-2\",\"userID\":\"ann\"},{\"clientID\":\"phone-3\",\"userID\":\"bob\"}]", sent.getJSONArray("to").toString());
        assertEquals("demo", sent.getString("fromUserID"));

        // the reply notification's intent
        app.activity.newIntent(new Intent("spark.android.ui.message_reply_action").putExtra("fromClientID", "tablet-2")
            .putExtra("fromUserID", "ann").putExtra("messageText", "Yes, see you"));
        RunningApp.waitFor("the reply dialog", () -> c.messageDialog != null && c.messageDialog.isShowing());
        String shown = texts(c.messageDialog.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Message from ann") && shown.contains("Yes, see you"));
        c.messageDialogField.setValue("Great");
        c.messageDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RunningApp.waitFor("the reply at the dash", () -> app.dashServer.messages().size() == 2);
        assertEquals("Great", app.dashServer.messages().get(1).getString("message"));
        // The reply is addressed to the client that sent the message.
        assertEquals("tablet-2", app.dashServer.messages().get(1).getJSONArray("to").getJSONObject(0).getString("clientID"));

        // status: the handler offers statuses, the overflow menu's Status entry picks one
        ((AbstractContentHandler) Content.getInstance().activeContentHandler).setStatuses(new String[] {"Available", "On site"});
        c.overflowButton.performClick();
        c.menuDialog.list.performItemClick(null, c.menuDialog.list.getAdapter().getCount() - 2, 0);
        RunningApp.waitFor("the status selector", () -> c.statusSelector != null && c.statusSelector.isShowing());
        // Position 1 picks the second choice.
        c.statusSelector.getListView().performItemClick(null, 1, 1);
        RunningApp.waitFor("the status at the dash", () -> app.dashServer.devices().stream().anyMatch(d -> "On site".equals(d.optString("status"))));
        // The status bar then holds exactly one text view, showing the chosen status.
        assertEquals("On site\n", texts(c.statusBar));
    }

    @Test
    public void errorReportByEmail() throws Exception {
        app = RunningApp.start(1);
        Controller c = app.controller;
        RunningApp.waitFor("the start", () -> c.startupDone);
        // reportException starts a chooser wrapping a SEND intent and also sends an Exception
        // event to the dash.
        c.reportException(new Exception("Disk full"), true);
        Intent chooser = shadowOf(c).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[] {"support@vendor.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("App Error Report", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("error: Disk full"));
        // The dash event is awaited rather than checked at once, and it must carry the exception's
        // message in eventData.
        RunningApp.waitFor("the exception at the dash", () -> app.dashServer.events().stream()
            .anyMatch(e -> "Exception".equals(e.optString("eventName")) && "Disk full".equals(e.optJSONObject("eventData").optString("message"))));
    }

    @Test
    public void textToSpeech() throws Exception {
        app = RunningApp.start(1);
        Controller c = app.controller;
        RunningApp.waitFor("the start", () -> c.startupDone);
        AbstractContentHandler handler = (AbstractContentHandler) Content.getInstance().activeContentHandler;
        // speakText first starts a voice-data check, and nothing is spoken until its result
        // arrives.
        handler.speakText("Note", "Bonjour", Locale.FRENCH, false);
        Intent check = shadowOf(c).getNextStartedActivity();
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
        // A passing result creates a TextToSpeech instance. The test then calls its onInit with
        // SUCCESS itself, after which the text is spoken in the requested locale.
        shadowOf(c).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is up
        assertEquals("Bonjour", tts.getLastSpokenText());
        assertEquals(Locale.FRENCH, tts.getCurrentLanguage());

        // without voice data the install screen opens and nothing is spoken
        handler.speakText("Note", "Encore", null, false);
        // A failing check opens the install screen instead. The last spoken text is still the
        // first one, so nothing new was said.
        shadowOf(c).receiveResult(shadowOf(c).getNextStartedActivity(), TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(c).getNextStartedActivity().getAction());
        assertEquals("Bonjour", tts.getLastSpokenText());
    }

    @Test
    public void webContent() throws Exception {
        app = RunningApp.start(2);
        Controller c = app.controller;
        // Item 2's home list has a footer web view, whose page is loaded from under the content
        // URL.
        RunningApp.waitFor("the home list", () -> c.startupDone && c.getActiveList() != null && c.getActiveList().getFooterWeb() != null);
        // the footer "/inventory.html" is a page of the content
        WebView footer = c.getActiveList().getFooterWeb();
        String page = Content.getInstance().contentURL + "/inventory.html";
        assertEquals(page, shadowOf(footer).getLastLoadedUrl());
        // A page of the content gets the sparkJavascriptInterface bridge.
        assertNotNull(shadowOf(footer).getJavascriptInterface("sparkJavascriptInterface"));
        // a plain http page gets no native bridge
        FrameLayout plain = new FrameLayout(c);
        // buildPlugin puts a WebView as the first child of the given container, and for a plain
        // http page it adds no bridge.
        c.getActiveList().buildPlugin("http://localhost/notice.html", plain);
        assertNull(shadowOf((WebView) plain.getChildAt(0)).getJavascriptInterface("sparkJavascriptInterface"));
        // a link to a file of the content opens in a web dialog
        assertTrue(shadowOf(footer).getWebViewClient().shouldOverrideUrlLoading(footer, page));
        assertTrue(c.webDialog.isShowing());
        assertEquals(page, shadowOf(c.webDialog.mWebView).getLastLoadedUrl());
        // a web link in the dialog goes to the browser
        assertTrue(shadowOf(c.webDialog.mWebView).getWebViewClient().shouldOverrideUrlLoading(c.webDialog.mWebView, "https://suppliers.example/orders"));
        Intent browse = shadowOf(c).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://suppliers.example/orders", browse.getDataString());
        // inline HTML
        ((AbstractContentHandler) Content.getInstance().activeContentHandler).showWebDialog("Help", "<p>Counts are weekly.</p>");
        // After idle, the HTML appears as the dialog's data load and the title appears among the
        // dialog's texts.
        RunningApp.idle();
        assertEquals("<p>Counts are weekly.</p>", shadowOf(c.webDialog.mWebView).getLastLoadDataWithBaseURL().data);
        assertTrue(texts(c.webDialog.getWindow().getDecorView()).contains("Help"));
    }
}
