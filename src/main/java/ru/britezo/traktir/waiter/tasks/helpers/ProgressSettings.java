package ru.britezo.traktir.waiter.tasks.helpers;

/**
 * Title and message of the progress dialog that a TraktirTask shows.
 */
public class ProgressSettings {
    private final String title;
    private final String message;

    public ProgressSettings(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
