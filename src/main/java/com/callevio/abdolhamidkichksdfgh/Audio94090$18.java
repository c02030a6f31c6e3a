package com.callevio.abdolhamidkichksdfgh;

final class Audio94090$18 implements Runnable
{
    final Audio94090 owner;
    final AudioItem item;
    
    Audio94090$18(Audio94090 paramAudio94090, AudioItem paramAudioItem)
    {
        this.owner = paramAudio94090;
        this.item = paramAudioItem;
    }
    
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio94090.updateArtwork_NotInUIThread(owner);
        Audio94090.fetchTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio94090.initTrackInfoStringBuilder(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
