package com.callevio.abdolhamidkichksdfgh;

final class Audio94092$16
    implements com.callevio.abdolhamidkichksdfgh.ByNameTask.ResultListener
{
    Audio94092$16(Audio94092 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamMetadata streammetadata)
    {
        // Uses the item captured when this listener was created.
        outer.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onFailure(String statusString, int errorCode)
    {
        switch(errorCode)
        {
        default:
            break;

        // Only codes -3 and -1 keep the status string in lastBadHtml. Other codes are ignored.
        case -3:
        case -1: 
        	outer.lastBadHtml = statusString;
            break;
        }
    }

    final Audio94092 outer;
    final AudioItem item;
}
