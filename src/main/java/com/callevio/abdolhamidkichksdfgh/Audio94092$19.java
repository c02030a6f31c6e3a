package com.callevio.abdolhamidkichksdfgh;

import android.widget.Toast;

final class Audio94092$19
    implements Runnable
{
    Audio94092$19(Audio94092 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio94092 outer;
}
