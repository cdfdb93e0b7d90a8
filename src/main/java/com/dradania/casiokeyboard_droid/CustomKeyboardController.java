package com.dradania.casiokeyboard_droid;

/**
 * Controls the app's own on-screen keyboard: opens and closes it and keeps the text typed on it,
 * telling its listener of each change. Keys typed while it is closed are ignored.
 */
public class CustomKeyboardController {

    public interface OnTextChangedListener {

        /**
         * The keyboard was opened.
         */
        public void onKeyboardOpen();

        /**
         * The keyboard was closed.
         */
        public void onKeyboardClose();

        /**
         * The text changed.
         *
         * @param isDone true when the text was entered with the done key, false while it is typed.
         * @param text   the whole text.
         */
        public void onTextChanged(boolean isDone, String text);
    }

    private final StringBuilder mText = new StringBuilder();
    private boolean mIsOpen = false;
    private OnTextChangedListener mListener = null;

    public void setOnTextChangedListener(OnTextChangedListener listener) {
        mListener = listener;
    }

    public boolean isOpen() {
        return mIsOpen;
    }

    public String getText() {
        return mText.toString();
    }

    /**
     * Opens the keyboard on the given text; nothing happens when it is open already.
     *
     * @param text the text to edit, or null for none.
     */
    public void open(String text) {
        if (mIsOpen) {
            return;
        }
        mIsOpen = true;
        mText.setLength(0);
        if (text != null) {
            mText.append(text);
        }
        if (mListener != null) {
            mListener.onKeyboardOpen();
        }
    }

    /**
     * Closes the keyboard, keeping the text; nothing happens when it is closed already.
     */
    public void close() {
        if (!mIsOpen) {
            return;
        }
        mIsOpen = false;
        if (mListener != null) {
            mListener.onKeyboardClose();
        }
    }

    /**
     * Adds the characters of a typed key at the end of the text.
     */
    public void input(CharSequence chars) {
        if (!mIsOpen || chars == null || chars.length() == 0) {
            return;
        }
        mText.append(chars);
        notifyTextChanged(false);
    }

    /**
     * Deletes the last character, as the delete key does; nothing happens when the text is empty.
     */
    public void delete() {
        if (!mIsOpen || mText.length() == 0) {
            return;
        }
        mText.deleteCharAt(mText.length() - 1);
        notifyTextChanged(false);
    }

    /**
     * Enters the text, as the done key does, and closes the keyboard.
     */
    public void done() {
        if (!mIsOpen) {
            return;
        }
        notifyTextChanged(true);
        close();
    }

    private void notifyTextChanged(boolean isDone) {
        if (mListener != null) {
            mListener.onTextChanged(isDone, mText.toString());
        }
    }
}
