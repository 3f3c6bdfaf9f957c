package ru.britezo.scanner;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Receives the codes that a barcode scanner app pastes into the clipboard. Between
 * startListenClipboard and stopListenClipboard, each clip that ends with the terminator goes to the
 * listener without it. When several recognizers listen at once, only the one started last receives
 * codes, so that a code is handled once.
 */
public class ScannerRecognizer implements ClipboardManager.OnPrimaryClipChangedListener {
    private static final Deque<ScannerRecognizer> listening = new ArrayDeque<>();

    private final String terminator;
    private ClipboardManager clipboard;
    private ScannerListener listener;

    public ScannerRecognizer(String terminator) {
        this.terminator = terminator;
    }

    public void startListenClipboard(Context context, View view, ScannerListener listener) {
        stopListenClipboard();
        this.listener = listener;
        clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.addPrimaryClipChangedListener(this);
        listening.push(this);
    }

    public void stopListenClipboard() {
        if (clipboard != null) {
            clipboard.removePrimaryClipChangedListener(this);
            clipboard = null;
        }
        listening.remove(this);
        listener = null;
    }

    @Override
    public void onPrimaryClipChanged() {
        ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
        if (listening.peek() != this || clip == null || clip.getItemCount() == 0) {
            return;
        }
        CharSequence text = clip.getItemAt(0).getText();
        if (text != null && text.toString().endsWith(terminator)) {
            String code = text.toString();
            listener.onDecode(code.substring(0, code.length() - terminator.length()));
        }
    }
}
