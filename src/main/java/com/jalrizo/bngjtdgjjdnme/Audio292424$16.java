package com.jalrizo.bngjtdgjjdnme;

final class Audio292424$16 implements MetadataFetchTask.Listener
{
  final Audio292424 activity;
  final AudioItem item;

  Audio292424$16(Audio292424 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfoFetched(TrackInfo2 trackInfo)
  {
    Audio292424.access$3100(this.activity, this.item, trackInfo);
  }

  @Override
  public final void onStatus(String message, int code)
  {
    switch (code)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.activity.fetchMessage = message;
  }
}
