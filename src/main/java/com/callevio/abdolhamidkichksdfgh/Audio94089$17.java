package com.callevio.abdolhamidkichksdfgh;

/**
 * Fills the owner's track info fields for one item, then shows dialog 2.
 */
final class Audio94089$17 implements TrackInfoListener
{
    final Audio94089 owner;
    final AudioItem item;
    
    Audio94089$17(Audio94089 paramAudio94089, AudioItem paramAudioItem)
    {
        this.owner = paramAudio94089;
        this.item = paramAudioItem;
    }
    
    @Override
    public final void onTrackLoaded(TrackInfo paramTrackInfo)
    {
        owner.removeDialog(3);
        Audio94089.updateArtwork_NotInUIThread(owner);
        owner.trackInfoTitle = item.title;
        // A null result clears artist, album and year, so values from a previously shown track
        // never remain.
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
        // Runs only after every field is assigned. The Shoutcast field is always cleared here.
        Audio94089.initTrackInfoStringBuilder(owner);
        owner.showingTrackInfo = true;
        Audio94089.fetchTrackInfo(owner);
        owner.showDialog(2);
    }
}
