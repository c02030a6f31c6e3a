package com.callevio.abdolhamidkichksdfgh;

final class Audio94092$18
    implements Runnable
{
    Audio94092$18(Audio94092 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.buildWidgetDialog();
        outer.getTrackInfoDialogRefs();
        // There is no track info here, so every detail field except title and description is
        // cleared.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The fields are set before the view is built, as in the listener variant.
        outer.trackInfoDialogView();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio94092 outer;
    final AudioItem item;
}
