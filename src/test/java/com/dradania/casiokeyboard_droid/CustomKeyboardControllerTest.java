/*
 * Checks that CustomKeyboardController passes keyboard events to its listener's native peer.
 * ManagedListener shadows the peer's n_ methods, so each call is written to a static list instead
 * of crossing into the managed runtime. One scripted session is then compared with that list.
 */
package com.dradania.casiokeyboard_droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;

import mono.android.Runtime;
import mono.com.casio.casiokeyboard_droid.CustomKeyboardController_OnTextChangedListenerImplementor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CustomKeyboardControllerTest.ManagedListener.class)
public class CustomKeyboardControllerTest {

    /** The managed peer of the listener: writes down each call it is handed. */
    @Implements(CustomKeyboardController_OnTextChangedListenerImplementor.class)
    public static class ManagedListener {
        /**
         * Static, since the shadow instance is made by Robolectric; it collects every call of the
         * run.
         */
        static final List<String> sCalls = new ArrayList<>();

        @Implementation
        protected void n_onKeyboardOpen() {
            sCalls.add("open");
        }

        @Implementation
        protected void n_onKeyboardClose() {
            sCalls.add("close");
        }

        @Implementation
        protected void n_onTextChanged(boolean isDone, String text) {
            sCalls.add(isDone + " " + text);
        }
    }

    @Test
    public void typingReachesTheListenerPeerUntilDone() {
        CustomKeyboardController controller = new CustomKeyboardController();
        controller.setOnTextChangedListener(new CustomKeyboardController_OnTextChangedListenerImplementor());
        // Typed before open, so nothing reaches the listener and no "x" appears in the text.
        controller.input("x");
        // Opening with "ab" reports "open" and makes "ab" the text that later input and deletes
        // work on.
        controller.open("ab");
        controller.input("c");
        // Each delete drops the last character: "abc" to "ab", then to "a".
        controller.delete();
        controller.delete();
        // Done reports the text with true, then closes the keyboard.
        controller.done();
        // Input after done reaches no listener and leaves the text at "a".
        controller.input("y");

        assertEquals("[open, false abc, false ab, false a, true a, close]", ManagedListener.sCalls.toString());
        assertFalse(controller.isOpen());
        assertEquals("a", controller.getText());
        // The runtime lookup resolves this managed type name to the implementor class, so the
        // listener is registered under it.
        assertEquals(CustomKeyboardController_OnTextChangedListenerImplementor.class,
                Runtime.find("Com.Casio.Casiokeyboard_droid.CustomKeyboardController+IOnTextChangedListenerImplementor, CasioKeyboard_BindingLib.Droid").javaClass);
    }
}
