package com.bellatec.com;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports the failure in a toast.
 */
final class Audio530059$19
    implements Runnable
{

    Audio530059$19(Audio530059 activity)
    {
        owner = activity;
    }

    @Override
    public void run()
    {
        owner.removeDialog(3);
        // The literal 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio530059 owner;
}
