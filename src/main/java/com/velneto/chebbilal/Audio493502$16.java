package com.velneto.chebbilal;

/**
 * On success shows track info for the item. On fallback, records the bad URI only for error codes
 * -3 and -1.
 */
final class Audio493502$16 implements SourceResolver.PlaybackCallback {
    final Audio493502 activity;
    final AudioItem item;
    Audio493502$16(Audio493502 activity,AudioItem item)
    {
        super();
        this.activity=activity;
        this.item=item;
    }
    @Override
    public final void onSourceResolved(ResolvedSource mediaSource)
    {
        activity.showTrackInfo(item, mediaSource);
    }
    @Override
    public final void onFallbackSource(String badUri, int resolveError)
    {
        // Any other code leaves lastBadHtml unchanged.
        if (resolveError == -3 || resolveError == -1)
        {
            activity.lastBadHtml = badUri;
        }
    }
}
