package com.callevio.abdolhamidkichksdfgh;

final class Audio94091$16
  implements MetadataFetchTask.ResultListener
{
  final Audio94091 this$0;
  final AudioItem val$item;

  Audio94091$16(Audio94091 paramAudio94091, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio94091;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onResult(TrackInfoResult paramTrackInfoResult)
  {
    Audio94091.access$3100(this.this$0, this.val$item, paramTrackInfoResult);
  }
  
  /**
   * Codes -3 and -1 keep the message in lastBadHtml. All other codes are ignored.
   */
  @Override
  public final void onFailure(String paramString, int paramInt)
  {
    switch (paramInt)
    {
    case -3: 
    case -1: 
      this.this$0.lastBadHtml = paramString;
      return;
    default: 
      return;
    }
  }
}
