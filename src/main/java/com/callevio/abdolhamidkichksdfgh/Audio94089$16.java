package com.callevio.abdolhamidkichksdfgh;

/**
 * Metadata callback bound to one owner and one item. Results go straight to the owner's
 * showTrackInfo.
 */
final class Audio94089$16 implements MetadataFetchTask.ResultListener
{
    final Audio94089 owner;
    final AudioItem item;
    
    Audio94089$16(Audio94089 paramAudio94089, AudioItem paramAudioItem)
    {
        this.owner = paramAudio94089;
        this.item = paramAudioItem;
    }
    
    @Override
    public final void onStatusChanged(String paramString, int paramInt)
    {
        // Only statuses -3 and -1 store the string in lastBadHtml. Every other status is ignored.
        switch (paramInt)
        {
        default: 
            return;
        case -3: 
        case -1: 
            owner.lastBadHtml = paramString;
            return;
        }
    }
    
    @Override
    public final void onResult(TrackInfoResult paramTrackInfoResult)
    {
        owner.showTrackInfo(item, paramTrackInfoResult);
    }
}
