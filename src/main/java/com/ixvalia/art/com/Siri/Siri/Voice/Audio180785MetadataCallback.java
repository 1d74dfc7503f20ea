package com.ixvalia.art.com.Siri.Siri.Voice;

/**
 * Passes the outcome of a metadata fetch for an audio item back to the activity.
 */
final class Audio180785MetadataCallback implements MetadataFetchTask.Callback {
    /**
     * The audio item whose metadata is fetched.
     */
    final AudioItem item;

    final Audio180785 owner;

    Audio180785MetadataCallback(Audio180785 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Hands the fetched stream info for the item to the activity.
     * @param streamInfo the fetched stream info
     */
    @Override
    public final void onMetadataFetched(StreamInfo streamInfo) {
        // The item given at construction is passed on, which ties the result to the item the fetch
        // was started for.
        owner.handleStreamInfo(item, streamInfo);
    }

    /**
     * Keeps the message as the activity's last error for the codes -3 and -1.
     * @param message the message.
     * @param code the status code.
     */
    @Override
    public final void onFetchStatus(String message, int code) {
        // Only codes -3 and -1 are kept. Any other code is ignored and leaves an earlier
        // lastErrorHtml in place.
        switch (code) {
        case -3:
        case -1:
            owner.lastErrorHtml = message;
            break;
        }
    }
}
