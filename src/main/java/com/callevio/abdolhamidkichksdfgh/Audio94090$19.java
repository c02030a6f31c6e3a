package com.callevio.abdolhamidkichksdfgh;

import android.widget.Toast;

final class Audio94090$19 implements Runnable
{
    final Audio94090 owner;
    
    Audio94090$19(Audio94090 paramAudio94090)
    {
        this.owner = paramAudio94090;
    }
    
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
