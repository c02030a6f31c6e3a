package com.callevio.abdolhamidkichksdfgh;

import android.widget.Toast;

final class Audio94091$19
  implements Runnable
{
  final Audio94091 this$0;

  Audio94091$19(Audio94091 paramAudio94091)
  {
    this.this$0 = paramAudio94091;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // 1 is Toast.LENGTH_LONG, shown after removing dialog 3.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
