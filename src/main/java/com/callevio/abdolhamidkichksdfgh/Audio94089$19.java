package com.callevio.abdolhamidkichksdfgh;

import android.widget.Toast;

/**
 * Failure path: dismisses dialog 3 and reports with a long toast.
 */
final class Audio94089$19 implements Runnable
{
    final Audio94089 owner;
    
    Audio94089$19(Audio94089 paramAudio94089)
    {
        this.owner = paramAudio94089;
    }
    
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // A toast needs a thread with a Looper, normally the UI thread.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
