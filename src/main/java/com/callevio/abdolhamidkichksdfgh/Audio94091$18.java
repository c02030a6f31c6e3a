package com.callevio.abdolhamidkichksdfgh;

final class Audio94091$18
  implements Runnable
{
  final Audio94091 this$0;
  final AudioItem val$item;

  Audio94091$18(Audio94091 paramAudio94091, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio94091;
    this.val$item = paramAudioItem;
  }
  
  /**
   * Shows the item's title and description with empty artist, album, year and shoutcast fields,
   * then opens dialog 2.
   */
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio94091.access$5100(this.this$0);
    Audio94091.access$5300(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio94091.access$4900(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
