package com.albenia.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Ask screen, with recent runs from the agent site stand-in, and the widget that opens it. */
@RunWith(RobolectricTestRunner.class)
public class AskTest {
    AskActivity ask;
    EditText input;

    @Before
    public void setUp() throws Exception {
        Page.reset();
        ask = Robolectric.buildActivity(AskActivity.class).setup().get();
        input = ask.findViewById(R.id.ask_text);
        ask.getWorker().submit(() -> { }).get();
        Page.idle();
    }

    @Test
    public void sendOpensTheChiefChatWithTheQuestion() {
        input.setText("  What is due this week? & why  ");
        ask.findViewById(R.id.ask_send).performClick();
        Intent opened = shadowOf(ask).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Page.AGENT + "/chat/chief?ask=" + Uri.encode("What is due this week? & why") + "&send=1",
                opened.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, opened.getFlags());
        assertTrue(ask.isFinishing());

        MainActivity main = Page.launch(opened);
        assertEquals(opened.getDataString(), shadowOf(main.webView).getLastLoadedUrl());
    }

    @Test
    public void longQuestionsAreCutAndEmptyOrClosedScreensJustClose() {
        input.setText("x".repeat(5000));
        ask.findViewById(R.id.ask_send).performClick();
        String url = shadowOf(ask).getNextStartedActivity().getDataString();
        assertEquals(Page.AGENT + "/chat/chief?ask=" + "x".repeat(4000) + "&send=1", url);

        AskActivity empty = Robolectric.buildActivity(AskActivity.class).setup().get();
        empty.findViewById(R.id.ask_send).performClick();
        assertTrue(empty.isFinishing());
        assertEquals(null, shadowOf(empty).getNextStartedActivity());

        AskActivity closed = Robolectric.buildActivity(AskActivity.class).setup().get();
        ((EditText) closed.findViewById(R.id.ask_text)).setText("draft");
        closed.findViewById(R.id.ask_close).performClick();
        assertTrue(closed.isFinishing());
        assertEquals(null, shadowOf(closed).getNextStartedActivity());
    }

    @Test
    public void suggestionsAndRecentRunsFillTheInput() {
        TextView suggestion = ask.findViewById(R.id.ask_two);
        suggestion.performClick();
        assertEquals(suggestion.getText().toString(), input.getText().toString());
        assertEquals(input.getText().length(), input.getSelectionStart());
        assertFalse(ask.isFinishing());

        LinearLayout box = ask.findViewById(R.id.ask_recent_box);
        LinearLayout rows = ask.findViewById(R.id.ask_recent);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals(3, rows.getChildCount());
        assertEquals("Draft the budget reply", ((TextView) rows.getChildAt(0)).getText().toString());
        assertEquals("Weekly inbox summary", ((TextView) rows.getChildAt(2)).getText().toString());
        rows.getChildAt(1).performClick();
        assertEquals("Plan the team offsite", input.getText().toString());
        assertEquals(input.getText().length(), input.getSelectionEnd());
    }

    @Test
    public void widgetOpensTheAskScreen() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        int id = shadowOf(widgets).createWidget(AlbeniaWidget.class, R.layout.widget_ask);
        shadowOf(widgets).getViewFor(id).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AskActivity.class.getName(), opened.getComponent().getClassName());
    }
}
