/*
 * Drives the game's render view, text input field and dialogs under Robolectric and checks the
 * calls the engine logs in Engine.ms_calls. touch builds multi-pointer MotionEvents with chosen
 * ids, positions and source, and key builds KeyEvents with a repeat count and meta state. Tests
 * cover lifecycle forwarding and exit, touch begin, move, end and cancel, touchpad moves on one
 * device model, the key code mapping, text input settings and submission, and the results of alert
 * and confirm dialogs.
 */
package sts.game;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import device.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GameScreenTest extends GameTestCase {
    /**
     * beginTextInput takes its texts as byte arrays, so the test encodes them as UTF-8.
     */
    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Each pointer gets its own id and position; the other obtain arguments are metaState 0,
     * buttonState 0, precisions 1 and 1, deviceId 0 and edgeFlags 0, then the source and flags 0.
     */
    private static MotionEvent touch(int action, int source, int[] ids, float[] xs, float[] ys) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = ids[i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = ys[i];
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, ids.length, properties, coords, 0, 0, 1, 1, 0, 0, source, 0);
    }

    /**
     * Down and event times are 0; repeat lets a test build a key repeat, and meta adds modifiers
     * such as Alt.
     */
    private static KeyEvent key(int action, int keyCode, int repeat, int meta) {
        return new KeyEvent(0, 0, action, keyCode, repeat, meta);
    }

    @Test
    public void lifecycleReachesEngineAndExitFinishes() {
        launch();
        Engine.ms_calls.clear();
        // Pausing first sends an empty text completion, which must be the first call after the
        // clear.
        m_controller.pause();
        await("onPause");
        assertEquals("completeTextInput()", Engine.ms_calls.get(0));
        m_controller.resume();
        await("onResume");
        m_activity.onWindowFocusChanged(false);
        assertEquals("onFocusChanged(false)", await("onFocusChanged"));

        // idle runs the main looper so any work that exit posts happens before isFinishing is
        // checked.
        m_renderer.exit();
        idle();
        assertTrue(m_activity.isFinishing());
    }

    @Test
    public void touchesGiveBeginMoveEndAndCancelForTrackedPointers() {
        launch();
        View view = m_activity.getRenderView();
        int screen = InputDevice.SOURCE_TOUCHSCREEN;
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, screen, new int[] {0}, new float[] {10}, new float[] {20}));
        // The pointer index 1 is packed into the action with the index shift, so this down begins
        // pointer 1 at (30, 40).
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), screen,
            new int[] {0, 1}, new float[] {10, 30}, new float[] {20, 40}));
        // Pointer id 4 is past the tracked ones: its move is skipped.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, screen, new int[] {0, 1, 4},
            new float[] {11, 31, 50}, new float[] {21, 41, 60}));
        // Pointer 1 ends at its up position (32, 42), not at its last move position.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), screen,
            new int[] {0, 1}, new float[] {11, 32}, new float[] {21, 42}));
        // Cancel and up for pointer 0 each report that pointer's position in the event.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, screen, new int[] {0}, new float[] {12}, new float[] {22}));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, screen, new int[] {0}, new float[] {13}, new float[] {23}));

        // Only the last seven calls are checked because launch leaves earlier calls in the list.
        assertEquals("[touchBegin(10.0, 20.0), touchBegin(30.0, 40.0), touchMove(11.0, 21.0), touchMove(31.0, 41.0), "
            + "touchEnd(32.0, 42.0), touchCancel(12.0, 22.0), touchEnd(13.0, 23.0)]",
            Engine.ms_calls.subList(Engine.ms_calls.size() - 7, Engine.ms_calls.size()).toString());
    }

    @Test
    public void xperiaTouchpadGivesPadMovesAndOpensWithExposedNavigation() {
        // This manufacturer and model together with exposed navigation open the touchpad; the next
        // test shows the qualifier alone does not.
        ShadowBuild.setManufacturer("Sony Ericsson");
        ShadowBuild.setModel("R800i");
        RuntimeEnvironment.setQualifiers("navexposed");
        launch();
        // The engine gets the pointer id and a position unlike the raw one: (200, 190) for pointer
        // 0 must give (7, 10), and (500, 200) for pointer 1 must give (-273, 20).
        m_activity.getRenderView().dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_TOUCHPAD,
            new int[] {0, 1}, new float[] {200, 500}, new float[] {190, 200}));

        int size = Engine.ms_calls.size();
        assertEquals("[touchpadMove(0, 7.0, 10.0), touchpadMove(1, -273.0, 20.0)]",
            Engine.ms_calls.subList(size - 2, size).toString());
        assertTrue(m_renderer.isTouchpadOpen());
    }

    @Test
    public void touchpadIsClosedOnOtherDevices() {
        RuntimeEnvironment.setQualifiers("navexposed");
        launch();
        assertFalse(m_renderer.isTouchpadOpen());
    }

    @Test
    public void mappedKeysGiveEngineCodes() {
        launch();
        View view = m_activity.getRenderView();
        // Each row pairs an Android key code with the engine code expected on both down and up;
        // back must give 0.
        int[][] keys = {
            {KeyEvent.KEYCODE_BACK, 0}, {KeyEvent.KEYCODE_MENU, 156}, {KeyEvent.KEYCODE_DPAD_UP, 152},
            {KeyEvent.KEYCODE_DPAD_DOWN, 153}, {KeyEvent.KEYCODE_DPAD_LEFT, 154}, {KeyEvent.KEYCODE_DPAD_RIGHT, 155},
            {KeyEvent.KEYCODE_ENTER, 27}, {KeyEvent.KEYCODE_SEARCH, 157}, {KeyEvent.KEYCODE_DPAD_CENTER, 147},
            {KeyEvent.KEYCODE_BUTTON_Y, 145}, {KeyEvent.KEYCODE_BUTTON_X, 146}, {KeyEvent.KEYCODE_BUTTON_SELECT, 148},
            {KeyEvent.KEYCODE_BUTTON_START, 149}, {KeyEvent.KEYCODE_BUTTON_L1, 150}, {KeyEvent.KEYCODE_BUTTON_R1, 151}};
        for (int[] mapping : keys) {
            Engine.ms_calls.clear();
            // Every mapped key must be consumed on both down and up.
            assertTrue(view.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, mapping[0], 0, 0)));
            assertTrue(view.dispatchKeyEvent(key(KeyEvent.ACTION_UP, mapping[0], 0, 0)));
            assertEquals("[onKeyDown(" + mapping[1] + "), onKeyUp(" + mapping[1] + ")]", Engine.ms_calls.toString());
        }
    }

    @Test
    public void altBackRepeatsAndUnmappedKeys() {
        launch();
        View view = m_activity.getRenderView();
        Engine.ms_calls.clear();
        // Back with Alt must give engine code 144 rather than plain back's 0.
        assertTrue(view.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0, KeyEvent.META_ALT_ON)));
        // A repeat is consumed and not sent.
        assertTrue(view.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1, KeyEvent.META_ALT_ON)));
        // An unmapped key is not consumed and sends nothing.
        assertFalse(view.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, 0)));
        assertEquals("[onKeyDown(144)]", Engine.ms_calls.toString());
    }

    @Test
    public void textInputShowsSettingsAndSubmitsByImeAction() {
        launch();
        // Type 2, a default text, a hint, a limit of 8 and true: the checks below expect an email
        // field holding the text with all five characters selected.
        m_renderer.beginTextInput(2, utf8("héllo"), utf8("Your name"), 8, true);
        idle();
        EditText field = (EditText)m_activity.findViewById(R.id.text_input);
        View enter = m_activity.findViewById(R.id.text_input_enter);
        assertEquals(View.VISIBLE, field.getVisibility());
        assertEquals(View.VISIBLE, enter.getVisibility());
        assertEquals("héllo", field.getText().toString());
        assertEquals("Your name", field.getHint().toString());
        // The length filter must be the field's first filter.
        assertEquals(8, ((InputFilter.LengthFilter)field.getFilters()[0]).getMax());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, field.getInputType());
        assertEquals(0, field.getSelectionStart());
        assertEquals(5, field.getSelectionEnd());

        Engine.ms_calls.clear();
        // The Done action submits the current text and hides both the field and its enter button.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("[completeTextInput(héllo)]", Engine.ms_calls.toString());
        assertEquals(View.INVISIBLE, field.getVisibility());
        assertEquals(View.INVISIBLE, enter.getVisibility());
    }

    @Test
    public void textInputTypesAndCaretWithoutSelection() {
        launch();
        EditText field = (EditText)m_activity.findViewById(R.id.text_input);
        // Engine type codes paired with the input types they must give: 1 password, 4 number, 0
        // plain text.
        int[][] types = {{1, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD},
            {4, InputType.TYPE_CLASS_NUMBER}, {0, InputType.TYPE_CLASS_TEXT}};
        for (int[] type : types) {
            // Passing false leaves the text unselected; the seven-character default meets a limit
            // of four.
            m_renderer.beginTextInput(type[0], utf8("1234567"), utf8(""), 4, false);
            idle();
            assertEquals(type[1], field.getInputType());
        }
        // The length filter cuts the default text too, and the caret goes to the end.
        assertEquals("1234", field.getText().toString());
        assertEquals(4, field.getSelectionStart());
    }

    @Test
    public void enterButtonSubmitsAndBackOrCancelSendEmpty() {
        launch();
        EditText field = (EditText)m_activity.findViewById(R.id.text_input);
        m_renderer.beginTextInput(0, utf8("abc"), utf8(""), 10, false);
        idle();
        Engine.ms_calls.clear();
        m_activity.findViewById(R.id.text_input_enter).performClick();
        assertEquals("[completeTextInput(abc)]", Engine.ms_calls.toString());

        m_renderer.beginTextInput(0, utf8("abc"), utf8(""), 10, false);
        idle();
        Engine.ms_calls.clear();
        // Back down is consumed but keeps the field shown; only back up hides it and sends an
        // empty completion.
        assertTrue(field.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0, 0)));
        assertEquals(View.VISIBLE, field.getVisibility());
        field.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0));
        assertEquals(View.INVISIBLE, field.getVisibility());
        // Cancelling from the engine sends a second empty completion, giving two in the log.
        m_renderer.cancelTextInput();
        idle();
        assertEquals("[completeTextInput(), completeTextInput()]", Engine.ms_calls.toString());
    }

    @Test
    public void alertAndConfirmDialogsReportTheirButtons() {
        launch();
        // The alert's positive button must report completion once the main looper runs.
        m_renderer.systemAlertMessage("Title", "Message");
        idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Message", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("completeSystemAlertMessage()", await("completeSystemAlertMessage"));

        // Positive must report true and negative false, each clicked on the latest dialog shown.
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            m_renderer.systemConfirmMessage("Title", "Sure?", "Yes", "No");
            idle();
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            idle();
        }
        int size = Engine.ms_calls.size();
        assertEquals("[completeSystemConfirmMessage(true), completeSystemConfirmMessage(false)]",
            Engine.ms_calls.subList(size - 2, size).toString());
    }
}
