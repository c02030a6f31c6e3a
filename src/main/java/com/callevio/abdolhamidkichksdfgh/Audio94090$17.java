package com.callevio.abdolhamidkichksdfgh;

final class Audio94090$17 implements TrackInfoListener
{
    final Audio94090 owner;
    final AudioItem item;
    
    Audio94090$17(Audio94090 paramAudio94090, AudioItem paramAudioItem)
    {
        this.owner = paramAudio94090;
        this.item = paramAudioItem;
    }
    
    @Override
    public final void onTrackLoaded(TrackInfo paramTrackInfo)
    {
        owner.removeDialog(3);
        Audio94090.updateArtwork_NotInUIThread(owner);
        owner.trackInfoTitle = item.title;
        if (paramTrackInfo != null)
        {
            owner.trackInfoArtist = paramTrackInfo.artist;
            owner.trackInfoAlbum = paramTrackInfo.album;
            owner.trackInfoYear = paramTrackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio94090.initTrackInfoStringBuilder(owner);
        owner.showingTrackInfo = true;
        Audio94090.fetchTrackInfo(owner);
        owner.showDialog(2);
    }
}
