package com.callevio.abdolhamidkichksdfgh;

final class Audio94092$17
    implements com.callevio.abdolhamidkichksdfgh.TrackInfoListener
{
    Audio94092$17(Audio94092 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.buildWidgetDialog();
        outer.trackInfoTitle = item.title;
        // Without track info, artist, album and year are set to empty strings rather than null.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        // All fields are set before trackInfoDialogView so the view is built from them.
        outer.trackInfoDescription = item.description;
        outer.trackInfoDialogView();
        outer.showingTrackInfo = true;
        outer.getTrackInfoDialogRefs();
        outer.showDialog(2);
    }

    final Audio94092 outer;
    final AudioItem item;
}
