package com.mivorio.dev710696.app786578;

final class Audio315351$16 implements StreamMetadataLoader.TrackCallbackListener
{
   final Audio315351 owner;
   final AudioItem audioItem;

   Audio315351$16(Audio315351 audio315351, AudioItem audioitem)
   {
      owner = audio315351;
      audioItem = audioitem;
   }

   @Override
   public final void onTrackLoaded(StreamMetadata streammetadata)
   {
      owner.showTrackInfo(audioItem, streammetadata);
   }

   @Override
   public final void onTrackError(String s, int i)
   {
      // Only error codes -3 and -1 keep the text as lastBadHtml. Other errors are dropped.
      if (i == -3 || i == -1)
         owner.lastBadHtml = s;
   }
}
