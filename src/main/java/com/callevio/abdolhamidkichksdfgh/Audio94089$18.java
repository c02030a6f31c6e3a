package com.callevio.abdolhamidkichksdfgh;

/**
 * Shows track info for an item when no track data is available. Artist, album, year and Shoutcast
 * are always empty.
 */
final class Audio94089$18 implements Runnable
{
    final Audio94089 owner;
    final AudioItem item;
    
    Audio94089$18(Audio94089 paramAudio94089, AudioItem paramAudioItem)
    {
        this.owner = paramAudio94089;
        this.item = paramAudioItem;
    }
    
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio94089.updateArtwork_NotInUIThread(owner);
        // Here fetchTrackInfo runs before the fields are reset, while the other track-loaded path
        // calls it afterwards.
        Audio94089.fetchTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio94089.initTrackInfoStringBuilder(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
