package com.callevio.abdolhamidkichksdfgh;

final class Audio94090$16 implements MetadataFetchTask.ResultListener
{
    final Audio94090 owner;
    final AudioItem item;
    
    Audio94090$16(Audio94090 paramAudio94090, AudioItem paramAudioItem)
    {
        this.owner = paramAudio94090;
        this.item = paramAudioItem;
    }
    
    @Override
    public final void onStatusChanged(String paramString, int paramInt)
    {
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
