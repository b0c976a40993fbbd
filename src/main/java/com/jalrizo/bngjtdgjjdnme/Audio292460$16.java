package com.jalrizo.bngjtdgjjdnme;

final class Audio292460$16 implements TrackCallbacks.ResultListener
{
  final Audio292460 activity;
  final AudioItem item;

  Audio292460$16(Audio292460 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(TrackResult res)
  {
    Audio292460.access$3100(activity, item, res);
  }

  @Override
  public final void onError(String desc, int errorCode)
  {
    // Only codes -3 and -1 keep the description in lastBadHtml. They fall through to default,
    // which does nothing, and all other codes are ignored.
    switch (errorCode) {
    case -3:
    case -1:
      this.activity.lastBadHtml = desc;
    default:
    }
  }
}
