package com.callevio.abdolhamidkichksdfgh;

final class Audio94091$17
  implements TrackInfoListener
{
  final Audio94091 this$0;
  final AudioItem val$item;

  Audio94091$17(Audio94091 paramAudio94091, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio94091;
    this.val$item = paramAudioItem;
  }
  
  /**
   * When paramTrackInfo is null, artist, album and year become empty strings. Title and
   * description always come from the item. Every field is assigned before showDialog(2).
   */
  @Override
  public final void onTrackInfoReceived(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    Audio94091.access$5100(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio94091.access$4900(this.this$0);
    this.this$0.showingTrackInfo = true;
    Audio94091.access$5300(this.this$0);
    this.this$0.showDialog(2);
  }
}
