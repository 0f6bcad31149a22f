package com.mivorio.dev710696.app786578;

final class Audio315351$18 implements Runnable
{
   final Audio315351 owner;
   final AudioItem audioItem;

   Audio315351$18(Audio315351 audio315351, AudioItem audioitem)
   {
      owner = audio315351;
      audioItem = audioitem;
   }

   @Override
   public final void run()
   {
      // This is the no-track-info path. It blanks every field except the item's own title and
      // description before dialog 2 opens.
      owner.removeDialog(3);
      owner.stopThread();
      owner.stopPlayCounter();
      owner.trackInfoTitle = audioItem.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = audioItem.description;
      owner.registerTrack();
      owner.showingTrackInfo = true;
      owner.showDialog(2);
   }
}
