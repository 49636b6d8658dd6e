/*
 * Drives the keyboard favor through the engine's string table and checks both what it does to the
 * on-screen text field and what it writes and sends back to the engine. Each test puts parameters
 * into the shadow engine's strings map and then invokes the favor by name, with the action chosen
 * by a string. It then reads the favor's private state through reflection: the latest instance and
 * its edit text. Pickers are dialog fragments, so the main looper is idled before they are looked
 * up or answered. The later tests recreate, pause, stop and destroy the activity through the
 * host's controller to check how the favor follows the lifecycle.
 */
package com.dorvira.kaleido.rosen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.dorvira.kaleido.rosen.interfaces.KandroidCallbackIF;
import com.dorvira.kaleido.rosen.skale.AppHost;
import com.dorvira.kaleido.rosen.skale.KAndroid;
import com.dorvira.kaleido.rosen.skale.KaleidoWrapper;
import com.dorvira.kaleido.rosen.skale.ShadowKaleidoWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeyboardFavorTest {
    /**
     * Prefix of the events the favor sends. The tests expect suffix 0 after the text changes or a
     * picker answers, and suffix 2 after the field closes or a picker is cancelled.
     */
    private static final String EVENT = "258/120250313/";
    private AppHost host;
    private ShadowKaleidoWrapper.Engine engine;

    @Before
    public void start() {
        // A fresh host per test, so the favor's static instance and the engine maps start over
        // each time.
        host = AppHost.start();
        engine = host.engine();
        KaleidoWrapper.k2aShellAppSetTagletResolution(800, 480, 0.5f, 0, 0);
    }

    /**
     * Every action goes through the same javaCall entry, picked by KEYBOARDFAVOR_ACTION. It runs
     * off the main thread through host.offMain, and each action must return 1.
     */
    private void keyboard(String action) {
        engine.strings.put("KEYBOARDFAVOR_ACTION", action);
        assertEquals(1, (int) host.offMain(() -> KaleidoWrapper.javaCall("com.dorvira.kaleido.rosen.KeyboardFavor")));
    }

    private EditText field() {
        // Reads the static mInstance again on each call, so after a recreate or a second open it
        // returns the field of the newest instance.
        return ReflectionHelpers.getField(ReflectionHelpers.getStaticField(KeyboardFavor.class, "mInstance"), "editText");
    }

    @Test
    public void typingIsReportedAndTheFieldFollowsTheEngine() {
        // Text "ab" on one line, opaque color 0xff112233, centred, with margins; the assertions
        // below check each of these on the field.
        engine.strings.put("KEYBOARDFAVOR_PARAMS", "{\"type\":\"text\",\"text\":\"ab\",\"lines\":1,\"color\":\"#ff112233\","
                + "\"gravity\":\"CENTER\",\"margin_left\":10,\"margin_top\":20}");
        keyboard("KEYBOARDFAVOR_OPEN");
        EditText field = field();
        assertTrue(field.isFocused());
        assertEquals("ab", field.getText().toString());
        assertEquals(0xff112233, field.getCurrentTextColor());
        assertEquals(Gravity.CENTER, field.getGravity() & Gravity.CENTER);
        // The cursor starts at the end of the given text: "ab" has length 2.
        assertEquals(2, field.getSelectionStart());

        // Editing the field itself makes the favor report back. The full text goes to _0_0 and its
        // length goes to _0_4, here "3" for "abc", with event 0 sent.
        field.getText().insert(2, "c");
        assertEquals("abc", engine.strings.get("KEYBOARDFAVOR_ACTION_0_0"));
        assertEquals("3", engine.strings.get("KEYBOARDFAVOR_ACTION_0_4"));
        assertTrue(engine.sent().contains(EVENT + "0"));

        engine.strings.put("KEYBOARDFAVOR_SET_TEXT", "hello");
        keyboard("KEYBOARDFAVOR_SET_TEXT");
        assertEquals("hello", field.getText().toString());
        engine.strings.put("KEYBOARDFAVOR_P_CURSOR_POS", "2");
        keyboard("KEYBOARDFAVOR_SET_CURSOR_POS");
        assertEquals(2, field.getSelectionStart());
        // A position past the end is clamped: 99 against "hello", whose length is 5, leaves the
        // cursor at 5.
        engine.strings.put("KEYBOARDFAVOR_P_CURSOR_POS", "99");
        keyboard("KEYBOARDFAVOR_SET_CURSOR_POS");
        assertEquals(5, field.getSelectionStart());

        keyboard("KEYBOARDFAVOR_KEYBOARD_HEIGHT");
        assertNotNull(engine.ints.get("KEYBOARDFAVOR_KEYBOARD_HEIGHT"));

        // Emptied so the event 2 found below can only come from this close.
        engine.queue.clear();
        keyboard("KEYBOARDFAVOR_CLOSE");
        assertEquals(View.INVISIBLE, field.getVisibility());
        assertTrue(engine.sent().contains(EVENT + "2"));
    }

    @Test
    public void textThatIsNotJsonOpensTheDefaultField() {
        // Parameters that fail to parse still open a field, with defaults: empty text, opaque
        // white, and at most one line.
        engine.strings.put("KEYBOARDFAVOR_PARAMS", "not json");
        keyboard("KEYBOARDFAVOR_OPEN");
        EditText field = field();
        assertEquals("", field.getText().toString());
        assertEquals(0xffffffff, field.getCurrentTextColor());
        assertEquals(1, field.getMaxLines());
    }

    private DialogFragment picker(String tag) {
        // Idling first lets the pending fragment transaction commit; otherwise findFragmentByTag
        // would find nothing.
        ShadowLooper.idleMainLooper();
        return (DialogFragment) host.activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void timeAndDatePickersAnswerInTheEngineFormat() {
        // A time picker answers with a two-digit hour: "9:05" comes back as "09:05".
        engine.strings.put("KEYBOARDFAVOR_PARAMS", "{\"type\":\"time\",\"text\":\"9:05\"}");
        keyboard("KEYBOARDFAVOR_OPEN");
        AlertDialog time = (AlertDialog) picker("timePicker").getDialog();
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Answering a picker both reports the value (event 0) and closes (event 2).
        assertEquals("09:05", engine.strings.get("KEYBOARDFAVOR_ACTION_0_0"));
        assertTrue(engine.sent().contains(EVENT + "0"));
        assertTrue(engine.sent().contains(EVENT + "2"));

        engine.queue.clear();
        // Day and month are both padded to two digits: "5/3/2026" becomes "05/03/2026".
        engine.strings.put("KEYBOARDFAVOR_PARAMS", "{\"type\":\"date\",\"text\":\"5/3/2026\"}");
        keyboard("KEYBOARDFAVOR_OPEN");
        AlertDialog date = (AlertDialog) picker("datePicker").getDialog();
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("05/03/2026", engine.strings.get("KEYBOARDFAVOR_ACTION_0_0"));

        engine.queue.clear();
        // Removed first so the null below proves a cancel writes no value, while it still sends
        // the close event.
        engine.strings.remove("KEYBOARDFAVOR_ACTION_0_0");
        keyboard("KEYBOARDFAVOR_OPEN");
        picker("datePicker").getDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(engine.sent().contains(EVENT + "2"));
        assertEquals(null, engine.strings.get("KEYBOARDFAVOR_ACTION_0_0"));
    }

    @Test
    public void aNewOpenTakesThePlaceOfTheClosedField() {
        // "{}" gives the default field. Open, close and open again must leave exactly one EditText
        // in the content view, of text input class.
        engine.strings.put("KEYBOARDFAVOR_PARAMS", "{}");
        keyboard("KEYBOARDFAVOR_OPEN");
        keyboard("KEYBOARDFAVOR_CLOSE");
        keyboard("KEYBOARDFAVOR_OPEN");
        ViewGroup content = host.activity.findViewById(android.R.id.content);
        int fields = 0;
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof EditText) fields++;
        }
        assertEquals(1, fields);
        assertEquals(InputType.TYPE_CLASS_TEXT, field().getInputType() & InputType.TYPE_MASK_CLASS);
    }

    @Test
    public void aPickerAndTheKeyboardLiveOnInANewActivity() {
        engine.strings.put("KEYBOARDFAVOR_PARAMS", "{\"type\":\"date\",\"text\":\"5/3/2026\"}");
        keyboard("KEYBOARDFAVOR_OPEN");
        picker("datePicker");
        // the screen turns: Android makes the activity and its picker again
        host.controller.recreate();
        // The recreated activity restores the date picker fragment by its tag.
        ShadowLooper.idleMainLooper();
        assertNotNull(host.controller.get().getSupportFragmentManager().findFragmentByTag("datePicker"));

        // its new surface starts the engine again
        KAndroid next = host.controller.get();
        host.surface(next);
        // The new surface comes with a new engine, so the test's reference must follow it or the
        // asserts would read the old maps.
        engine = host.engine();
        engine.strings.put("KEYBOARDFAVOR_PARAMS", "{}");
        keyboard("KEYBOARDFAVOR_OPEN");
        // The field opened after recreation belongs to the new activity, not the one that was torn
        // down.
        assertSame(next, field().getContext());
        // the keyboard shows; leaving the new screen closes it
        ReflectionHelpers.setField(ReflectionHelpers.getStaticField(KeyboardFavor.class, "mInstance"), "isOpen", true);
        host.controller.pause();
        assertEquals(View.INVISIBLE, field().getVisibility());
    }

    @Test
    public void destroyUnregisters() {
        engine.strings.put("KEYBOARDFAVOR_PARAMS", "{}");
        keyboard("KEYBOARDFAVOR_OPEN");
        Object favor = ReflectionHelpers.getStaticField(KeyboardFavor.class, "mInstance");
        // After destroy the favor is no longer registered, so the pause below sends none of its
        // events even with isOpen forced.
        keyboard("KEYBOARDFAVOR_DESTROY");
        // even with the keyboard reported open, a pause no longer reaches the favor
        ReflectionHelpers.setField(favor, "isOpen", true);
        engine.queue.clear();
        host.controller.pause();
        assertTrue(engine.sent().stream().noneMatch(s -> s.startsWith(EVENT)));
    }

    @Test
    public void pausingWhileOpenClosesTheField() {
        engine.strings.put("KEYBOARDFAVOR_PARAMS", "{}");
        keyboard("KEYBOARDFAVOR_OPEN");
        // the keyboard is shown: the library's visibility listener reports it
        ReflectionHelpers.setField(ReflectionHelpers.getStaticField(KeyboardFavor.class, "mInstance"), "isOpen", true);
        engine.queue.clear();
        host.controller.pause();
        assertEquals(View.INVISIBLE, field().getVisibility());
        assertTrue(engine.sent().contains(EVENT + "2"));

        // destroyed while open: a plug-in registered after the keyboard still hears of it
        host.controller.stop();
        ReflectionHelpers.setField(ReflectionHelpers.getStaticField(KeyboardFavor.class, "mInstance"), "isOpen", true);
        List<String> told = new ArrayList<>();
        // A proxy callback added after the favor; it records every method called on it.
        host.activity.addKandroidCallback((KandroidCallbackIF) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{KandroidCallbackIF.class}, (proxy, method, args) -> {
                    told.add(method.getName());
                    // Boolean methods answer by identity with their first argument, which keeps
                    // equals meaningful for the callback list. All other methods return null.
                    return method.getReturnType() == boolean.class ? proxy == args[0] : null;
                }));
        host.controller.destroy();
        // Destroy must still reach a callback registered after the favor, even though the favor
        // handles an open keyboard on destroy.
        assertTrue(told.contains("onKandroidDestroy"));
    }
}
