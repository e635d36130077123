// Stand-in for Google Play services (not served here): builds the Intent that asks to send app invitations.
package com.google.android.gms.appinvite;

import android.content.Intent;

public final class AppInviteInvitation
{
    /** Stand-in values (not the real ones): the Intent's action and the extras holding title and message. */
    public static final String ACTION_INVITE = "com.google.android.gms.appinvite.standin.INVITE";
    public static final String EXTRA_TITLE = "com.google.android.gms.appinvite.standin.TITLE";
    public static final String EXTRA_MESSAGE = "com.google.android.gms.appinvite.standin.MESSAGE";

    private AppInviteInvitation()
    {
    }

    public static final class IntentBuilder
    {
        private final CharSequence title;
        private CharSequence message;

        public IntentBuilder(CharSequence title)
        {
            if (title == null || title.length() == 0)
                throw new IllegalArgumentException("title must not be empty");
            this.title = title;
        }

        public IntentBuilder setMessage(CharSequence message)
        {
            this.message = message;
            return this;
        }

        public Intent build()
        {
            Intent intent = new Intent(ACTION_INVITE);
            intent.putExtra(EXTRA_TITLE, title);
            if (message != null)
                intent.putExtra(EXTRA_MESSAGE, message);
            return intent;
        }
    }
}
